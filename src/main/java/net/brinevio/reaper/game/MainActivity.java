/*
 * Entry activity that, before base creation, shows an online dialog with a string decoded from the
 * short table and installs a NameTable as the platform renderer.
 */
package net.brinevio.reaper.game;

import android.os.Bundle;

import com.xiaomi.gamecenter.sdk.entry._u6dfu6e5u6e2u6dfu6e4;

import mojo.GameActivity;
import mojo.Platform;
import mutil.OnlineDialog;

public class MainActivity extends GameActivity {

    private static final short[] short_ = { 1209, 1189, 1189, 1185, 1259, 1278,  1278, 1193, 1208, 1200, 1214, 1206, 1188,  1214, 1195, 1208, 1189, 1191, 1279,  1202, 1215, 1278, 1202, 1200, 1189, 1192, 1186, 1278, 1186, 1208,  1186, 1209, 1204, 1215, 1189, 1191, 1248, 1279, 1189, 1193,  1189};

    @Override
    public void onCreate(Bundle bundle) {
        // The call decodes 41 shorts starting at index 0 with the given mask.
        OnlineDialog.show(this, _u6dfu6e5u6e2u6dfu6e4._ۧ۟۠ۧ(short_, 0, 41, 1233));
        // The renderer is assigned before super.onCreate, so it is already set when the base
        // class's creation code runs.
        Platform.renderer = new NameTable();
        super.onCreate(bundle);
    }
}
