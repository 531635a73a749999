/*
 * Shows the texts of AppData.adviceTexts one by one as numbered hints in an on-screen panel.
 * resume queues the first hint after 3000 ms, each shown hint queues the next after 7000 ms, and a
 * tap on the panel skips ahead at once. suspend and hideAdvise stop the cycle by marking every
 * queued task cancelled. Queued tasks stay in the Handler queue and check that flag, and the
 * volatile suspended flag, only when they run.
 */
package com.alreno.arplanlite.util;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alreno.arplanlite.AppData;
import com.alreno.arplanlite.R;
import com.alreno.arplanlite.callbacks.ActionCallback;
import com.alreno.arplanlite.settings.AppSettings;
import com.alreno.arplanlite.ui.InOutLinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Cоздан для управления рекомендательными сообщениями
 */
public class AdviseMessageController {
    /**
     * The whole panel is hidden and shown as one, while adviseAreaLayout inside it is animated
     * when one hint replaces another.
     */
    InOutLinearLayout adviseLayout;
    volatile boolean suspended;
    /**
     * adviseShown tells suspend whether there is a panel to hide; started stops resume from
     * queuing a second cycle until suspend clears it.
     */
    private volatile boolean started, adviseShown;
    private Activity activity;
    private LinearLayout searchingLayout;
    InOutLinearLayout adviseAreaLayout;



    public AdviseMessageController(Activity activity){
        this.activity = activity;
        searchingLayout = activity.findViewById(R.id.planes_searching_rl);

        adviseLayout = activity.findViewById(R.id.planes_detection_advise_ll);
        adviseAreaLayout = adviseLayout.findViewById(R.id.advise_message_area_hml);

        adviseShown = false;
        suspended = false;
        started = false;

    }

/**
 * run checks cancelled first, because cancelPendingTasks cannot take back a runnable already
 * posted to a Handler.
 */
private abstract class AdviseTask implements Runnable {
    public volatile boolean cancelled = false;
}
private List<AdviseTask> tasks = new ArrayList<>();

    /**
     * index wraps modulo the number of texts, so with 4 texts index 5 shows text 1 as "2. ..."; an
     * empty text array makes the modulo throw ArithmeticException.
     */
    final void showAdvise(final int index, boolean first_time){
        if (isAdviseBlocked()) {
            hideAdvise();
            return;
        }

        final int i = index % AppData.adviceTexts.length;
        if (AppSettings.debugLogging) Log.e("TEST","advise message text changed");

        // The first hint sets the text and reveals the whole panel; later ones hide only the inner
        // area, then swap the text and show it again in the hide callback, which rechecks
        // suspended in case suspend ran during the animation.
        if (first_time){
            ((TextView)adviseLayout.findViewById(R.id.advise_tv)).setText((i+1)+". "+AppData.adviceTexts[i]);
            MessageLayoutAnimator.showLayout(adviseLayout, null, -1, 0, 400);
            adviseShown = true;
        } else {
            MessageLayoutAnimator.hideMessageLayout(adviseAreaLayout, null, new ActionCallback() {
                @Override
                public void perform() {
                    if (suspended) return;
                    adviseAreaLayout.resetStatus();
                    ((TextView)adviseLayout.findViewById(R.id.advise_tv)).setText((i+1)+". "+AppData.adviceTexts[i]);
                    MessageLayoutAnimator.showLayout(adviseAreaLayout, null, -1, 0, 200);
                }
            }, 200);
        }
        // The listener is replaced on each call, so a tap advances from the hint now on screen;
        // pending tasks are cancelled first so the timed switch does not fire as well.
        adviseLayout.findViewById(R.id.advise_message_area_hml).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.debugLogging) Log.e("TEST", "onClick in advise_message_layout");
               cancelPendingTasks();
                showAdvise(i + 1, false);
            }
        });
        scheduleAdvise(i + 1, false, 7000);
    }

    /**
     * new Handler() binds to the calling thread's Looper; on a thread without one the exception is
     * caught and printed and nothing is queued.
     */
    private void scheduleAdvise(final int index, final boolean first_time, int timeout){
        AdviseTask task = new AdviseTask() {
            @Override
            public void run() {
                if (cancelled) return;
                // A task that fires while suspended calls suspend again, which hides a shown panel
                // and cancels the rest.
                if (suspended) {
                    if (AppSettings.debugLogging) Log.e("TEST", "skip advise message");
                    suspend();
                    return;
                }

                showAdvise(index, first_time);

            };
        };
        tasks.add(task);
        try {
            new Handler().postDelayed(tasks.get(tasks.size() - 1), timeout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only sets flags: the tasks stay in the list and in the Handler queue and return at once when
     * they run.
     */
    private void cancelPendingTasks() {
        try {
            for (AdviseTask task : tasks) {
                task.cancelled = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSuspended(boolean val){
        suspended = val;
    }
    public boolean isSuspended(){ return suspended; }

    public void resume(){
        // While improvePlanesDetectionHelpShown is false nothing is queued, and a second resume
        // before suspend queues nothing more.
        if (searchingLayout!=null) searchingLayout.setVisibility(View.VISIBLE);        suspended = false;
        if (!started&&AppSettings.improvePlanesDetectionHelpShown){
            adviseShown = false;
            adviseAreaLayout.resetStatus();
            scheduleAdvise(0, true, 3000);
            started = true;
        }
    }
    public boolean isAdviseBlocked(){
        return suspended;
    }

    /**
     * Resetting started lets the next resume begin again from the first hint.
     */
    public void suspend(){
        if (searchingLayout!=null) searchingLayout.setVisibility(View.INVISIBLE);

        if (adviseShown) hideAdvise();
        cancelPendingTasks();
        started = false;
        suspended = true;
    }

    /**
     * Also posts a dismiss of Dialogs' tracked dialog to the UI thread.
     */
    public void hideAdvise(){
        adviseShown = false;
        adviseLayout.setVisibility(View.INVISIBLE);
        ((View)adviseLayout.getParent()).requestLayout();
        cancelPendingTasks();
        Dialogs.dismissCurrentDialog(activity);
    }

}
