package com.teldetra.erixa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.ads.AdView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends ErixaTestBase {

    @Test
    public void startShowsHomeScreenAndRegistersTheDevice() throws Exception {
        ImportPic activity = startImportPic(launcherIntent()).get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.import_fromcam_wrapper).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.import_fromgallery_wrapper).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.referral_wrapper).getVisibility());
        LinearLayout banner = activity.findViewById(R.id.banner_container_home_bottom);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertTrue(analyticsLogged("item_id=id_fan_homebottombanner_loaded"));

        String code = ReferralHandler.referralCode;
        assertTrue(code.matches("\\d{6}"));
        assertEquals(code, referralRow().getString(1));
        assertEquals("0", httpGet(referralServer.url() + "?uuid=" + ReferralHandler.deviceId));

        ReferralHandler.deviceId = "";
        ReferralHandler.referralCode = "";
        startImportPic(launcherIntent());
        assertEquals(code, ReferralHandler.referralCode);
        assertEquals(1, ReferralHandler.referralDb.rawQuery("SELECT * FROM referralmanagement", null).getCount());
    }

    @Test
    public void aServerThatIsDownLeavesNoRowAndTheNextStartRegisters() throws Exception {
        referralServer.stop();
        startImportPic(launcherIntent());
        assertEquals(0, ReferralHandler.referralDb.rawQuery("SELECT * FROM referralmanagement", null).getCount());

        startReferralServer();
        startImportPic(launcherIntent());
        assertEquals(ReferralHandler.referralCode, referralRow().getString(1));
    }

    static Cursor referralRow() {
        Cursor row = ReferralHandler.referralDb.rawQuery("SELECT * FROM referralmanagement", null);
        assertTrue(row.moveToNext());
        return row;
    }

    static boolean analyticsLogged(String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }
}
