/*
 * Shows a paged dialog of one group's episodes from an EpisodeCatalog, with a selector for
 * switching groups, and passes the tapped episode to a Selected callback. open creates a picker
 * only when the catalog has groups. The constructor fixes the starting group and page and builds
 * the dialog shell, then show sizes the window and calls render. render clears and rebuilds the
 * whole content column from the mutable group and offset fields, so a page turn or group switch
 * only updates those fields and calls render again.
 */
package local.zidooprobe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
 * Pages through the catalogued seasons and episodes. Picking an episode closes
 * the dialog and reports the chosen group and episode to the callback.
 */
final class EpisodePicker {
    /**
     * Receives the group and episode number of the tapped button, after the dialog has been
     * dismissed.
     */
    interface Selected { void select(String group, int episode); }

    /**
     * Episode buttons per page; offset moves in steps of this size.
     */
    private static final int PAGE = 24;
    private final Activity activity;
    private final EpisodeCatalog catalog;
    private final Selected callback;
    private final Dialog dialog;
    private final LinearLayout content;
    private final String filmTitle;
    /**
     * Keys of the form group:episode whose labels get the new-marker. A non-empty set also makes
     * the picker open on the first page and focus the first button instead of the current episode.
     */
    private final Set<String> added;
    /**
     * Episode number to highlight; it does not have to exist in the group.
     */
    private final int current;
    /**
     * Changed by the group selector, together with offset, before each re-render.
     */
    private String group;
    private int offset;

    static void open(Activity activity, String filmTitle, EpisodeCatalog catalog,
            String group, int current, Selected callback) {
        // Delegates with an empty added set, so the picker opens on the page that holds current.
        open(activity, filmTitle, catalog, group, current, Collections.emptySet(), callback);
    }
    static void open(Activity activity, String filmTitle, EpisodeCatalog catalog,
            String group, int current, Set<String> added, Selected callback) {
        // With no groups there is nothing to list, so no dialog is created.
        if (!catalog.groups.isEmpty()) {
            new EpisodePicker(activity, filmTitle, catalog, group, current, added, callback).show();
        }
    }

    private EpisodePicker(Activity activity, String filmTitle, EpisodeCatalog catalog,
            String group, int current, Set<String> added, Selected callback) {
        this.activity = activity;
        this.catalog = catalog;
        this.callback = callback;
        // A group missing from the catalog falls back to firstGroup, so the episode lookup below
        // finds a map.
        this.group = catalog.groups.containsKey(group) ? group : catalog.firstGroup();
        this.added = new HashSet<>(added);
        this.current = current;
        this.filmTitle = filmTitle;
        List<Integer> episodes = new ArrayList<>(catalog.groups.get(this.group).keySet());
        Collections.sort(episodes);
        // indexOf gives -1 when current is not in the group, and Math.max turns that into the
        // first page. Integer division rounds down to a page start: current at sorted index 30
        // gives 30 / 24 * 24 = 24, so the page shows indices 24 to 47.
        int index = episodes.indexOf(current);
        this.offset = added.isEmpty()
                ? Math.max(0, index) / PAGE * PAGE : 0;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        content = CinemaUi.column(activity);
        CinemaUi.pad(content, 28, 26);
        content.setBackground(CinemaUi.panel(activity, 0xff15161c, 24));
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(content);
        dialog.setContentView(scroll);
        dialog.setTitle(filmTitle);
    }

    private void show() {
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setDimAmount(0.75f);
        // Width is the smaller of 680dp and 72% of the screen width; height is 78% of the screen
        // height. On a 1920-pixel-wide screen, 72% is 1382 pixels.
        dialog.getWindow().setLayout(Math.min(CinemaUi.dp(activity, 680),
                (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.72)),
                (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.78));
        OfflineHealth.track(dialog);
        render();
    }

    private void render() {
        // Starts from an empty column on every call, since render runs again for each group switch
        // and page turn.
        content.removeAllViews();
        TextView title = CinemaUi.text(activity, "选集 · 确认后播放", 30, 0xfff5f5f7);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(title);
        CinemaUi.gap(content, 12);
        TextView film = CinemaUi.text(activity, filmTitle, 20, 0xffb0b1bc);
        film.setSingleLine(true);
        film.setEllipsize(TextUtils.TruncateAt.END);
        content.addView(film);
        CinemaUi.gap(content, 12);
        View season = CinemaUi.append(content, group + "   ▾ 切换季 / 篇章",
                false, v -> {
            // Group names are read when the selector is clicked, in the catalog map's key order,
            // and which indexes this array.
            String[] groups = catalog.groups.keySet().toArray(new String[0]);
            CinemaUi.dialog(new AlertDialog.Builder(activity).setTitle("选择季 / 篇章")
                    .setAdapter(new ArrayAdapter<String>(activity,
                            android.R.layout.simple_list_item_1, groups) {
                        @Override public View getView(int position, View convert, ViewGroup parent) {
                            TextView item = (TextView) super.getView(position, convert, parent);
                            item.setTextSize(CinemaUi.font(activity, 24));
                            item.setTextColor(0xfff5f5f7);
                            CinemaUi.pad(item, 22, 18);
                            return item;
                        }
                    }, (ignored, which) -> {
                        // The page resets to the first one because the old offset may lie past the
                        // end of the new group's list.
                        group = groups[which];
                        offset = 0;
                        render();
                    }).setNegativeButton("返回", null).create());
        });
        List<Integer> episodes = new ArrayList<>(catalog.groups.get(group).keySet());
        Collections.sort(episodes);
        // end caps the page at the list size: 50 episodes with offset 48 gives end 50, a page of
        // two buttons.
        int end = Math.min(episodes.size(), offset + PAGE);
        // With a single group there is nothing to switch to, so the selector row is hidden.
        if (catalog.groups.size() == 1) {
            season.setVisibility(View.GONE);
        }
        View focus = null;
        for (int i = offset; i < end; i++) {
            int episode = episodes.get(i);
            // Episode 0 gets the whole-season label instead of a number. The new-marker is looked
            // up as group:episode in added.
            String label = (episode == 0 ? "整季 / 特别篇" : "第 " + episode + " 集")
                    + (added.contains(group + ":" + episode) ? " · 新" : "");
            /* The current episode is highlighted but stays clickable. */
            Button button = CinemaUi.tab(activity, group + " · " + label,
                    episode == current, v -> {
                // The dialog is dismissed first and only then reported, so the callback runs with
                // the picker already closed.
                dialog.dismiss();
                callback.select(group, episode);
            });
            // The tag holds the episode number as episode.pick.N, which gives each button a
            // distinct lookup key.
            button.setTag("episode.pick." + episode);
            button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            CinemaUi.pad(button, 22, 10);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, CinemaUi.dp(activity, 60), 0);
            lp.setMargins(CinemaUi.dp(activity, 4), CinemaUi.dp(activity, 5),
                    CinemaUi.dp(activity, 4), CinemaUi.dp(activity, 5));
            content.addView(button, lp);
            // Focus goes to the first button on the page, or to the current episode's button when
            // added is empty.
            if (focus == null || (added.isEmpty() && episode == current)) {
                focus = button;
            }
        }
        CinemaUi.gap(content, 14);
        ViewGroup controls = CinemaUi.row(activity);
        content.addView(controls);
        // The previous-page button appears only past the first page, and it clamps offset at 0.
        if (offset > 0) {
            controls.addView(CinemaUi.button(activity, "上一页", false, v -> {
                offset = Math.max(0, offset - PAGE); render();
            }));
        }
        // The next-page button appears only while episodes remain beyond end.
        if (end < episodes.size()) {
            controls.addView(CinemaUi.button(activity, "下一页", false, v -> {
                offset += PAGE; render();
            }));
        }
        // Spacing is set only on the paging buttons; the back button is added after this loop and
        // keeps its default margins.
        for (int i = 0; i < controls.getChildCount(); i++) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)
                    controls.getChildAt(i).getLayoutParams();
            lp.rightMargin = CinemaUi.dp(activity, 12);
            controls.getChildAt(i).setLayoutParams(lp);
        }
        controls.addView(CinemaUi.button(activity, "返回", false, v -> dialog.dismiss()));
        TextView hint = CinemaUi.text(activity, "选择集数即可播放", 21, 0xffb0b1bc);
        CinemaUi.pad(hint, 0, 12);
        content.addView(hint);
        // When the page has no buttons, nothing took focus, so focus falls back to the group
        // selector.
        if (focus != null) {
            focus.requestFocus();
        } else {
            season.requestFocus();
        }
    }

}
