/*
 * Lets other apps read PNG images under files/share through content URIs. It maps only the last
 * path segment to a file in that directory and opens it read-only, while query, insert, update and
 * delete do nothing.
 */
package cn.draleno.note;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;

// 给分享目标读取临时图片
// 不暴露整个 files 目录，只暴露 share/ 子目录里名字为 a-z0-9_ 的 .png 文件,只读
public class ShareProvider extends ContentProvider {

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "image/png"; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
        String name = uri.getLastPathSegment();
        // The pattern allows no slash or dot in the base name, so the path stays inside share/.
        // Any other name throws, and the requested mode is never consulted.
        if (name == null || !name.matches("[a-z0-9_]+\\.png")) throw new SecurityException("bad share name");
        File f = new File(new File(getContext().getFilesDir(), "share"), name);
        if (!f.exists()) { Log.w("QB", "share file missing: " + name); return null; }
        try { return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY); }
        catch (Exception e) { Log.e("QB", "openFile", e); return null; }
    }

    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
