/*
 * Drives the footer of a schedule screen through views found in the given Activity. An instance
 * wires a round menu button that slides a row of footer buttons in and out; initFooterMenu loads
 * both animations into fields before it registers the click listener that plays them. The static
 * methods handle an info bar. fillFooter loads a schedule entry and its volume profile from the
 * database and writes time, title, profile, description and reminder into the bar. resetFooter
 * clears and hides the bar at once, and hideFooterIfVisible plays a hide animation only when the
 * bar is showing.
 */
package schedule.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.weekplan.schoolplan.lt.R;

public class ScheduleItemActions {

    // apatinio ratinio meniu mygtuko ir jo animacijų paruošimas
    public void initFooterMenu(Activity act) {

        //ratinio meniu animacjos

        menuOutAnimation = AnimationUtils.loadAnimation(act.getApplicationContext(), R.anim.anim_ft_btns_out);
        // The button row is made visible when the slide-out starts, so the animation can be seen.
        // The menu icon switches to the hide icon only once the animation ends.
        menuOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                act.findViewById(R.id.footer_btns_layout).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                ((ImageButton) act.findViewById(R.id.ft_menu)).setImageResource(ThemeUtil.resolveResourceId(act, R.attr.fotterMenuRoundHide_ico));
            }
        });

        // The reverse animation keeps the row visible while it plays. At its end the row is hidden
        // and the menu icon restored.
        menuInAnimation = AnimationUtils.loadAnimation(act.getApplicationContext(), R.anim.anim_ft_btns_in);
        menuInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                act.findViewById(R.id.footer_btns_layout).setVisibility(View.INVISIBLE);
                ((ImageButton) act.findViewById(R.id.ft_menu)).setImageResource(ThemeUtil.resolveResourceId(act, R.attr.fotterMenuRoundMenu_ico));
            }
        });

        ((ImageButton) act.findViewById(R.id.ft_menu)).setImageResource(ThemeUtil.resolveResourceId(act, R.attr.fotterMenuRoundMenu_ico));
        // Starting state: the menu icon with an invisible row, which the click listener reads as
        // closed.
        act.findViewById(R.id.footer_btns_layout).setVisibility(View.INVISIBLE);
        //ir listeneriai
        act.findViewById(R.id.ft_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Visibility is the only open/closed state. INVISIBLE plays the slide-out and any
                // other value plays the slide-in. Because the row turns visible as soon as the
                // slide-out starts, a second tap during it starts closing the row.
                if (act.findViewById(R.id.footer_btns_layout).getVisibility() == View.INVISIBLE) {
                    act.findViewById(R.id.footer_btns_layout).startAnimation(menuOutAnimation);
                } else {
                    act.findViewById(R.id.footer_btns_layout).startAnimation(menuInAnimation);
                }
            }
        });

    }

    // paslepiamas paskatos laukas, jei matomas
    public static void hideFooterIfVisible(final Activity act) {
        // A bar that is GONE or INVISIBLE is left alone, so the hide animation never replays on a
        // bar that is already hidden.
        if (act.findViewById(R.id.fotter_bar_ll).getVisibility() == View.VISIBLE) {
            animateHideFooter(act);
        }
    }

    // paskatos lauko išvalymas ir paslėpimas
    public static void resetFooter(final Activity act) {
        ((TextView) act.findViewById(R.id.fotter_hrMin_tv)).setText("");
        ((Button) act.findViewById(R.id.fotter_rmd_hrMin_btn)).setText("");
        ((Button) act.findViewById(R.id.fotter_rmd_hrMin_btn)).setVisibility(View.GONE);
        ((TextView) act.findViewById(R.id.fotter_title_tv)).setText("");
        ((TextView) act.findViewById(R.id.fotter_prof_name_tv)).setText("");
        ((TextView) act.findViewById(R.id.fotter_descr_tv)).setText("");
        ((LinearLayout) act.findViewById(R.id.fotter_hrMin_ll)).setClickable(true);
        ((LinearLayout) act.findViewById(R.id.fotter_hrMin_ll)).setOnClickListener(new View.OnClickListener() {
            // Each reset replaces the time area's click listener, so a later tap there, once the
            // bar has been filled, runs the animated hide.
            @Override
            public void onClick(View v) {
                ScheduleItemActions.hideFooterIfVisible(act);
            }
        });
        ((LinearLayout) act.findViewById(R.id.fotter_bar_ll)).setVisibility(View.GONE);
    }

    // animacijos paskatos lauko paslėpimui
    private static void animateHideFooter(final Activity act) {
        // A fresh animation is loaded for each hide. The bar is set GONE only when the animation
        // ends, so it stays visible while it plays.
        Animation hideAnimation = AnimationUtils.loadAnimation(act.getApplicationContext(), R.anim.anim_hide_fotter_infobar);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                act.findViewById(R.id.fotter_bar_ll).setVisibility(View.GONE);
            }
        });
        act.findViewById(R.id.fotter_bar_ll).startAnimation(hideAnimation);
    }

    // profilio duomenų pripildymas į paskatos lauką
    public static void fillFooter(final Activity act, long id) {
        // The entry row is read through this helper. A null or empty result returns before any
        // view is touched, and the same holds for the profile row below.
        DbHelper dbh = new DbHelper(act);
        ContentValues cv = ScheduleDao.loadValues(id, act, dbh);
        if (null == cv || (0 == cv.size()))
            return;
        // The entry's profile id column selects the volume profile whose name, type, volume levels
        // and colour feed the bar.
        ContentValues profileVals = VolumeProfileStore.getValuesById(cv.getAsLong(act.getString(R.string.tc_sch_profile_id)), act, dbh);
        if (null == profileVals || (0 == profileVals.size()))
            return;
        // A value of 0 in is4audiovol marks an ordinary entry. For it the bar shows the profile
        // name, the entry name as title (hidden when empty) and the entry description. Any other
        // value marks a volume entry, handled in the else branch.
        if (0 == cv.getAsInteger(act.getString(R.string.tc_sch_is4audiovol))) {
            ((TextView) act.findViewById(R.id.fotter_prof_name_tv)).setText(profileVals.getAsString(act.getString(R.string.tc_vp_name)));
            if (cv.getAsString(act.getString(R.string.tc_sch_name)).isEmpty())
                (act).findViewById(R.id.fotter_title_tv).setVisibility(View.GONE);
            else {
                ((TextView) act.findViewById(R.id.fotter_title_tv)).setText(cv.getAsString(act.getString(R.string.tc_sch_name)));
                (act).findViewById(R.id.fotter_title_tv).setVisibility(View.VISIBLE);
            }
            ((TextView) act.findViewById(R.id.fotter_descr_tv)).setText(cv.getAsString(act.getString(R.string.tc_sch_desc)));
        } else {
            // Profile type 2 shows only the profile name, with the title cleared and hidden.
            if (2 == profileVals.getAsInteger(act.getString(R.string.tc_vp_type))) {
                ((TextView) act.findViewById(R.id.fotter_title_tv)).setText("");
                (act).findViewById(R.id.fotter_title_tv).setVisibility(View.GONE);
                ((TextView) act.findViewById(R.id.fotter_prof_name_tv)).setText(profileVals.getAsString(act.getString(R.string.tc_vp_name)));
            } else {
                // The stream maxima come from the device's AudioManager, so stored volume levels
                // are shown as percentages of them.
                AudioManager am = (AudioManager) act.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                if (null == am)
                    return;
                // Each enabled stream adds one line, with a newline only between lines. For
                // example, music level 7 with a maximum of 15 gives (int)(700 / 15.0) = 46 %.
                int musicPercent = 0, ringPercent = 0, messagePercent = 0, systemPercent = 0;
                String msg = "";
                if (1 == profileVals.getAsInteger(act.getString(R.string.tc_vp_music_enabled))) {
                    musicPercent = (int) (profileVals.getAsInteger(act.getString(R.string.tc_vp_vol_music)) * 100.0f / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                    msg = "   " + act.getString(R.string.text_MusicVolumeC) + "    " + musicPercent + " %";
                }
                if (1 == profileVals.getAsInteger(act.getString(R.string.tc_vp_ring_enabled))) {
                    ringPercent = (int) (profileVals.getAsInteger(act.getString(R.string.tc_vp_vol_ring)) * 100.0f / am.getStreamMaxVolume(AudioManager.STREAM_RING));
                    if (!msg.isEmpty())
                        msg += "\n";
                    msg += "   " + act.getString(R.string.text_CallVolumeC) + "    " + ringPercent + " %";
                }
                if (1 == profileVals.getAsInteger(act.getString(R.string.tc_vp_msg_enabled))) {
                    messagePercent = (int) (profileVals.getAsInteger(act.getString(R.string.tc_vp_vol_msg)) * 100.0f / am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
                    if (!msg.isEmpty())
                        msg += "\n";
                    msg += "   " + act.getString(R.string.text_MessageVolumeC) + "    " + messagePercent + " %";
                }
                if (1 == profileVals.getAsInteger(act.getString(R.string.tc_vp_system_enabled))) {
                    systemPercent = (int) (profileVals.getAsInteger(act.getString(R.string.tc_vp_vol_system)) * 100.0f / am.getStreamMaxVolume(AudioManager.STREAM_SYSTEM));
                    if (!msg.isEmpty())
                        msg += "\n";
                    msg += "   " + act.getString(R.string.text_SystemVolumeC) + "    " + systemPercent + " %";
                }
                // For volume entries the title shows the profile name, hidden when that name is
                // empty, and the profile line shows the volume list.
                if (profileVals.getAsString(act.getString(R.string.tc_vp_name)).isEmpty())
                    (act).findViewById(R.id.fotter_title_tv).setVisibility(View.GONE);
                else {
                    ((TextView) act.findViewById(R.id.fotter_title_tv)).setText(profileVals.getAsString(act.getString(R.string.tc_vp_name)));
                    (act).findViewById(R.id.fotter_title_tv).setVisibility(View.VISIBLE);
                }
                ((TextView) act.findViewById(R.id.fotter_prof_name_tv)).setText(msg);
            }
            ((TextView) act.findViewById(R.id.fotter_descr_tv)).setText("");
            ((Button) act.findViewById(R.id.fotter_rmd_hrMin_btn)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.vol_noty_ico, 0, 0, 0);
            ((Button) act.findViewById(R.id.fotter_rmd_hrMin_btn)).setText("");
            // Every volume entry shows the reminder button, with the volume icon and no text.
            act.findViewById(R.id.fotter_rmd_hrMin_btn).setVisibility(View.VISIBLE);
        }
        ((TextView) act.findViewById(R.id.fotter_hrMin_tv)).setText(TimeFormatUtil.formatTimeCode(act, cv.getAsInteger(act.getString(R.string.tc_sch_hrmin))));
        // The time area uses the profile colour darkened by 33 per channel when the result stays
        // above 0. For example, 120 becomes 87, while 33 or less stays as it is.
        int color = profileVals.getAsInteger(act.getString(R.string.tc_vp_color_b));
        int r = 0, g = 0, b = 0;
        r = Color.red(color);
        if (r - 33 > 0) {
            r -= 33;
        }
        g = Color.green(color);
        if (g - 33 > 0) {
            g -= 33;
        }
        b = Color.blue(color);
        if (b - 33 > 0) {
            b -= 33;
        }
        color = Color.rgb(r, g, b);
        ((LinearLayout) act.findViewById(R.id.fotter_hrMin_ll)).setBackgroundColor(color);
        // Only ordinary entries use the alarm column. A value of -1 hides the reminder button; any
        // other value shows its formatted time with the bell icon.
        if (0 == cv.getAsInteger(act.getString(R.string.tc_sch_is4audiovol))) {
            if (-1 == cv.getAsInteger(act.getString(R.string.tc_sch_rtcalarm_hrmin)))
                act.findViewById(R.id.fotter_rmd_hrMin_btn).setVisibility(View.GONE);
            else {
                ((Button) act.findViewById(R.id.fotter_rmd_hrMin_btn)).setText(TimeFormatUtil.formatTimeCode(act, cv.getAsInteger(act.getString(R.string.tc_sch_rtcalarm_hrmin))));
                ((Button) act.findViewById(R.id.fotter_rmd_hrMin_btn)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.bell, 0, 0, 0);
                act.findViewById(R.id.fotter_rmd_hrMin_btn).setVisibility(View.VISIBLE);
            }
        }
        ((LinearLayout) act.findViewById(R.id.fotter_bar_ll)).setVisibility(View.VISIBLE);
        // The bar is made visible first, and the entrance animation then runs on the
        // listview_footerB view rather than on the bar itself.
        Animation showAnimation = AnimationUtils.loadAnimation(act, R.anim.anim_fotter_infobar);
        act.findViewById(R.id.listview_footerB).startAnimation(showAnimation);
    }

    /**
     * Loaded in initFooterMenu and played by the click listener registered there; both stay null
     * until that call.
     */
    private Animation menuOutAnimation;
    private Animation menuInAnimation;
}
