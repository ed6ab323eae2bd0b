/*
 * A plain activity calls UpdateAction.update with the force flag, URL and size taken from system
 * properties. If a screen was started, the example builds it from the recorded intent and prints
 * its class name and the text of every TextView, walking the view tree depth first. When update
 * ends the flow without opening a screen, it prints that and stops.
 */
package com.velvonex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvonex.base.callback.UpdateListener;
import com.velvonex.core.update.UpdateAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: an activity of the game's calls the SDK's update flow, as a game does, then
 * this prints the SDK screen that opened and its texts. Run it with
 * mvn -q test -Dtest=UpdateExample -Dupdate.url=URL -Dupdate.size=SIZE -Dupdate.force=true
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {

    @Test
    public void run() throws ClassNotFoundException {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Boolean.getBoolean reads the system property, so a missing update.force means false; a
        // missing URL or size is passed as null.
        UpdateAction.getInstance().update(game, Boolean.getBoolean("update.force"),
                System.getProperty("update.url"), System.getProperty("update.size"), new UpdateListener() {
                    @Override
                    public void updateFinish() {
                        System.out.println("update flow finished");
                    }
                });
        Intent intent = shadowOf(game).getNextStartedActivity();
        if (intent == null) {
            System.out.println("no SDK screen opened");
            return;
        }
        // The started class is loaded by name and narrowed to Activity, so Robolectric can build
        // it with the same intent and extras.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        System.out.println("SDK screen: " + screen.getSimpleName());
        // android.R.id.content is the container that holds the activity's inflated layout.
        printTexts(activity.findViewById(android.R.id.content));
    }

    private static void printTexts(View view) {
        // Button extends TextView, so button labels are printed too.
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
