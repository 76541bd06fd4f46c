/*
 * Replaces AssetManager's native listing under Robolectric so that listing a folder gives only its
 * direct entries. It does this by cutting each returned path at its first slash and dropping
 * repeats.
 */
package cn.com.galbero.obookpusher;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Host fix: Robolectric lists each file below an assets folder with its whole path below it
 * ("META-INF/container.xml"); Android lists the folder's own entries ("META-INF"), as the app expects.
 */
@Implements(AssetManager.class)
public class ShadowAssetList extends ShadowArscAssetManager14 {
    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        // LinkedHashSet keeps entries in the order first seen, so "META-INF/container.xml",
        // "META-INF/x" and "mimetype" give {"META-INF", "mimetype"}.
        Set<String> names = new LinkedHashSet<>();
        for (String name : ShadowArscAssetManager14.nativeList(ptr, path)) {
            names.add(name.split("/")[0]);
        }
        return names.toArray(new String[0]);
    }
}
