/*
 * Picks the first custom image in a door's settings, confirms the download, and checks that the
 * unpacked frames drive both the door grid and the door history. Doors.open(1) gives one door.
 * shows compares the Glide request set on a view with one built for a file path.
 */
package com.calralor.doors;

import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.calralor.AppHost;
import com.calralor.HostRunner;
import com.calralor.R;
import com.calralor.activities.DoorSettingsActivity;
import com.calralor.adapter.DoorCustomImageAdapter;
import com.calralor.fragment.GarageOptionsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
public class DoorImageTest {
    @Test
    public void aDownloadedDoorImageShowsInTheGridAndTheHistory() throws Exception {
        Doors doors = Doors.open(1);
        ActivityController<DoorSettingsActivity> settings = doors.settings(0);
        RecyclerView images = settings.get().findViewById(R.id.idRvDoorCustomImageList);
        AppHost.waitFor(() -> images.getChildCount() > 0);
        // The item's id names both levels of the cache folder; id 7 gives tailwind/7/7.
        long image = ((DoorCustomImageAdapter) images.getAdapter()).getItem(0).getId();
        images.getChildAt(0).findViewById(R.id.idCard).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.idBtnYes).performClick();

        // The zip is fetched and unpacked into the cache folder that the grid and history read.
        File frames = new File(settings.get().getCacheDir(), "tailwind/" + image + "/" + image);
        // garage_40.png is awaited as the last frame of the set, which the opening animation
        // counts as 40 frames.
        AppHost.waitFor(() -> new File(frames, "garage_40.png").exists());
        doors.back(settings);
        // The closed door is drawn from frame 1.
        assertTrue(shows(doors.door(0), new File(frames, "garage_1.png").getPath()));
        doors.door(0).performClick();
        // A tap swaps in an AnimationDrawable of the 40 frames before the open state arrives.
        AnimationDrawable opening = (AnimationDrawable) doors.door(0).getDrawable();
        assertEquals(40, opening.getNumberOfFrames());
        assertNotNull(opening.getFrame(39));
        AppHost.waitFor(() -> doors.garage(1).isOpen());

        GarageOptionsFragment page = (GarageOptionsFragment) doors.main.getSupportFragmentManager().getFragments().get(0);
        page.clickedMenuItem(doors.main.getString(R.string.door_history));
        AppHost.idle();
        RecyclerView history = doors.main.findViewById(R.id.idRvHistory);
        // Two history rows are awaited, and the second is expected to show frame 40.
        AppHost.waitFor(() -> history.getChildCount() == 2);
        assertTrue(shows(history.getChildAt(1).findViewById(R.id.idIvDoorStatus), new File(frames, "garage_40.png").getPath()));
    }

    /** Whether Glide was asked to show this model in the view. */
    private static boolean shows(ImageView view, Object model) {
        // A throwaway view gets the same load so that its request can be compared with the one on
        // the given view.
        ImageView probe = new ImageView(view.getContext());
        Glide.with(view.getContext()).load(model).into(probe);
        Request shown = (Request) view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        // Returns false when the view has no request tag.
        return shown != null && shown.isEquivalentTo((Request) probe.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
    }
}
