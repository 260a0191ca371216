/*
 * Keeps an app-wide count of started activities in a shared LifecycleHandler and uses changes in
 * that count to detect the app entering and leaving the foreground.
 * notifyPresenterOfActivityStarted and notifyPresenterOfActivityStopped must be called once for
 * each activity start and stop. A start that lifts the count to 1 starts database sync, shows the
 * passcode screen when needed and starts music. A stop that drops the count to 0 or below clears
 * MainActivity's foreground list, stops the database pull and stops the music.
 */
package com.galbetra.familyorganizer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import com.galbetra.familyorganizer.Activities.MainActivity;
import com.galbetra.familyorganizer.Activities.PasscodeActivity;
import com.galbetra.familyorganizer.Activities.StartActivity;
import com.galbetra.familyorganizer.DB.DBDataSource;
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource;

import java.io.IOException;
import java.util.ArrayList;

public class LifecycleHandlerPresenter {

    /**
     * Owns the counter; this class only reads it and writes back the changed value, so the count
     * persists between calls.
     */
    LifecycleHandler lifecycleHandler;

    public LifecycleHandlerPresenter(LifecycleHandler lifecycleHandler) {
        this.lifecycleHandler = lifecycleHandler;
    }

    /**
     * Android starts the next activity before stopping the previous one, so moving from A to B
     * goes from 1 to 2 on B's start, then back to 1 on A's stop. The count therefore reaches 1 on
     * a start only when the app returns from the background.
     */
    public void notifyPresenterOfActivityStarted(Activity activity) {
        int numActivitiesActive = this.lifecycleHandler.getNumActivityActive();
        numActivitiesActive++;
        this.lifecycleHandler.setNumActivityActive(numActivitiesActive);

        if (checkIfFirstActivity(numActivitiesActive)) {
            startDBPull(activity.getApplicationContext());
            startPasscodeActivityIfNeeded(activity);
            playMusicIfNeeded(activity);
        }
    }

    public void notifyPresenterOfActivityStopped(Activity activity) {
        int numActivitiesActive = this.lifecycleHandler.getNumActivityActive();
        numActivitiesActive--;
        this.lifecycleHandler.setNumActivityActive(numActivitiesActive);

        // Any count of zero or below counts as background, so an extra stop that leaves the count
        // at -1 still runs the teardown.
        if (!checkIfAppIsInForground(numActivitiesActive)) {
            resetMainActivityForegroundArrayIfNeeded(activity);
            stopDBPull(activity.getApplicationContext());
            stopMusic(activity);
        }
    }

    public void resetMainActivityForegroundArrayIfNeeded(Activity activity) {
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            // Clearing the old list first also empties it for any other holder of that reference
            // before a new empty list replaces it.
            mainActivity.getForegroundArrayOfBooleans().clear();
            mainActivity.setForegroundArrayOfBooleans(new ArrayList<>());
        }
    }

    void stopDBPull(Context context) {
        DBDataSource.getInstance(context).stopPull();
    }

    void startDBPull(Context context) {
        DBDataSource.getInstance(context).startSync();
    }

    void startPasscodeActivityIfNeeded(Activity activity) {
        // A trip outside that the app started itself (a photo picker, a share sheet) sets the
        // bypass flag: coming back from it skips the re-lock once.
        if (StartApp.Companion.getMustBypassPasscodeActivity()) {
            StartApp.Companion.setMustBypassPasscodeActivity(false);
            return;
        }
        Context context = activity.getApplicationContext();
        LocalDataSource localDataSource = LocalDataSource.Companion.getInstance(context);
        boolean passcodeSelection = localDataSource.getPasscodeSelection();
        // The lock screen itself and StartActivity are left out, so reaching either one does not
        // open another PasscodeActivity on top.
        if (passcodeSelection && !(activity instanceof PasscodeActivity) && !(activity instanceof StartActivity)) {
            Intent intent = new Intent(context, PasscodeActivity.class);
            activity.startActivity(intent);
        }
    }

    void stopMusic(Activity activity) {
        Application application = activity.getApplication();
        // Only a StartApp holds the MediaPlayer; under any other Application, nothing is stopped.
        if (application instanceof StartApp) {
            StartApp startApp = (StartApp)application;
            startApp.getMediaPlayer().stop();
        }
    }

    void playMusicIfNeeded(Activity activity) {
        Context context = activity.getApplicationContext();
        LocalDataSource localDataSource = LocalDataSource.Companion.getInstance(context);
        boolean isPlayOnStartOn = localDataSource.getIsPlayOnStartOn();
        Uri selectedMusicUri = localDataSource.getSelectedMusicUri();
        Application application = activity.getApplication();
        if (isPlayOnStartOn && selectedMusicUri != null && application instanceof StartApp) {
            StartApp startApp = (StartApp) application;
            MediaPlayer mediaPlayer = startApp.getMediaPlayer();
            // Any of the four caught failures, such as a saved Uri that can no longer be read,
            // leaves the music off and lets the activity start continue.
            try {
                // reset returns the player to its idle state, so setDataSource is allowed even
                // after earlier playback. prepare then loads the source synchronously on this
                // thread, and looping keeps the music playing until stopMusic.
                mediaPlayer.reset();
                //noinspection ConstantConditions
                mediaPlayer.setDataSource(activity.getApplicationContext(), selectedMusicUri);
                mediaPlayer.setLooping(true);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IllegalArgumentException e) {
                //Ignore
            } catch (SecurityException e) {
                //Ignore
            } catch (IllegalStateException e) {
                //Ignore
            } catch (IOException e) {
                //Ignore
            }
        }
    }

    /**
     * True only at exactly 1, the value right after a start from zero.
     */
    boolean checkIfFirstActivity(int numActivitiesActive) {
        if (numActivitiesActive == 1) {
            return true;
        }
        return false;
    }

    boolean checkIfAppIsInForground(int numActivitiesActive) {
        if (numActivitiesActive > 0) {
            return true;
        }
        return false;
    }

}
