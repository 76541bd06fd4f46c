/*
 * Callback receiving the built book's path, or an empty string on failure.
 */
package cn.com.galbero.obookpusher;

public interface SavedFileNotifier {
    void savedFile(String filename);
}
