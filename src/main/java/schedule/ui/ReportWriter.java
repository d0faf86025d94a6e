/*
 * Renders the weekly schedule as an absolutely positioned HTML page and opens it in the HTML
 * viewer. generateReport opens the file and copies two raw resources to its start. It then calls
 * writeWeekdayHeaders and fillSlots in that order, passing a running top offset in pixels from one
 * to the next. fillSlots groups schedule entries by start time into a seven-slot row, Monday
 * first, and hands each row to writeTimeRow, which draws colored boxes labeled by findSlotLabel.
 * Most write errors are swallowed; only failing to open the file or to write the footer yields the
 * not-saved result.
 */
package schedule.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.widget.LinearLayout;

import gmin.app.weekplan.schoolplan.lt.ActHtmlViewer;
import gmin.app.weekplan.schoolplan.lt.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Locale;

public class ReportWriter {

    /**
     * Draws one time row at writerTop: a rule and the time label at the left, then one colored box
     * per weekday column. It returns the top for the next row. Columns step by SLOT_SPACE +
     * SLOT_WIDTH = 9 + 132 = 141 px from a first left of 88, so index 2 (Wednesday) sits at 88 +
     * 2*141 = 370 px. Each row is SLOT_HEIGHT = 33 px tall.
     */
    private static int writeTimeRow(
            Activity activity, DbHelper dbHelper, FileWriter writer, int writerTop, int hrmin, ScheduleSlot[] slots ) {
        final int SLOT_SPACE = 9,
                SLOT_WIDTH =141-SLOT_SPACE,
                SLOT_HEIGHT = 33,
                SLOT2BAR_SPACE_WIDTH = 132,
                SLOT2BAR_SPACE_HEIGHT = 28;

        String strHrmin = TimeFormatUtil.formatTimeCode(activity, hrmin);
        int[] intsDay = new int[] {0,0,0,0,0,0,0};

        for (int col = 0; col < slots.length; col++) {
            if (slots[col] == null || slots[col].profileId == -1) continue;
            intsDay[col] = 1;   //отметить колонки в которых есть записи
        }

        try {
            writer.append("<div class=\"hr\" style=\"position: absolute; top: " + (writerTop) + "px; left: " + 5 + "px; \"></div>");
            writer.append("<div class=\"lbl\" style=\"position: absolute; top: " + (writerTop+4) + "px; left: " + 20 + "px;\">" + strHrmin + "</div>");
        } catch (IOException e) {
        }

        int writerLeft = 88;
        for (int col = 0; col < slots.length; col++) {
            // A null or unassigned column still advances writerLeft, so later boxes stay under
            // their weekday headers.
            if (slots[col] == null || slots[col].entryId == -1) { writerLeft += SLOT_SPACE + SLOT_WIDTH; continue; }

            ContentValues cvProfile = VolumeProfileStore.getValuesById(slots[col].profileId, activity, dbHelper);
            if (cvProfile == null || cvProfile.size() == 0) continue;

            int bgR = 0 + Color.red(slots[col].color);
            if (bgR >= 256) bgR = 254;
            int bgG = 0 + Color.green(slots[col].color);
            if (bgG >= 256) bgG = 254;
            int bgB = 0 + Color.blue(slots[col].color);
            if (bgB >= 256) bgB = 254;

            // Color.rgb always sets alpha to 0xff, so %x yields eight hex digits and dropping the
            // first two leaves RRGGBB. Example: pure red gives ffff0000, then ff0000, then
            // #ff0000.
            String strColorRGB = String.format("%x", Color.rgb(bgR, bgG, bgB));
            if (strColorRGB.length() > 6) strColorRGB = strColorRGB.substring(2,strColorRGB.length());
            strColorRGB = "#"+strColorRGB;
            try {
                // The div has no content. Its 14 px top and bottom borders and 66 px left and
                // right borders, all one color, form a filled box 132 px wide and 28 px tall.
                writer.append("<div class=\"gc3\" style=\"position: absolute; border-top: "+14
                        +"px solid " + strColorRGB + "; border-bottom: "+14+"px solid " + strColorRGB + "; border-left: "+66
                        +"px solid " + strColorRGB + "; border-right: "+66+"px solid " + strColorRGB + "; top: "+ writerTop+"px; left: "+ writerLeft+"px;\"></div>");
            } catch (IOException e) {
                writerLeft += SLOT_SPACE + SLOT_WIDTH;
                continue;
            }

            // The label is drawn in white over the box, centered in the same 132 by 28 px area.
            String strName = findSlotLabel(activity, dbHelper, slots[col].entryId, slots[col].profileId);
            try {
                writer.append("<div class=\"lbl\" style=\"position: absolute; top: "+((writerTop)+(0))+"px; left: "+((writerLeft)+(0))+"px; width: "
                        +SLOT2BAR_SPACE_WIDTH+"px; height: "+SLOT2BAR_SPACE_HEIGHT+"px; padding-top: 4px;  color: #ffffff; text-align: center;\">"
                        +strName+"</div>");
            } catch (IOException e) {
            }

            writerLeft += SLOT_SPACE + SLOT_WIDTH;
        }
        // Rows stack directly below one another, with no gap added.
        writerTop += SLOT_HEIGHT;

        return writerTop;
    }



    /**
     * Builds an HTML report named Rpt_yyyymmdd.html in <path>/HTML, where the path comes from
     * config or falls back to external storage. It then opens the report in the HTML viewer.
     * Returns the file name, or a "not saved" message if the file cannot be created or written.
     */
    public static String generateReport(Activity activity, DbHelper dbHelper) {
        // Only the date part of this calendar is used, to build the file name.
        Calendar seldate = Calendar.getInstance();
        seldate.set(Calendar.SECOND,0);

        // An empty config value falls back to the external storage root. In either case the report
        // is written into an HTML subfolder under that path.
        String rptFullPath = DatabaseInitializer.getConfigValue(activity, dbHelper, activity.getString(R.string.appCfg_bcp_path));
        if (rptFullPath.trim().equals("")) {
            rptFullPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        // Each of the three arguments feeds one %t conversion, giving Rpt_ plus a four-digit year
        // and a two-digit month and day. FileWriter truncates an existing file, so a second report
        // on the same day replaces the first.
        String rptFilename = "Rpt_"+String.format(Locale.getDefault(),"%tY%tm%td", seldate,seldate, seldate)+".html";
        FileWriter rptFileWriter = null;
        try {
            File rptDir = new File( rptFullPath +"/HTML");

            if (!rptDir.exists()) rptDir.mkdirs();

            File rptFile = new File(rptDir, rptFilename);
            rptFileWriter = new FileWriter(rptFile);
        } catch (Exception e) {}

        // Any failure in creating the directory or opening the file leaves the writer null and
        // ends here with the failure dialog.
        if (rptFileWriter == null) {
            showReportDialog(activity,false,"");
            return activity.getResources().getString(R.string.text_file_not_saved);
        }

        try {
            // The two raw resources are copied verbatim ahead of every positioned div written
            // below.
            rptFileWriter.append(readRawText(activity,R.raw.tc1));
            rptFileWriter.append(readRawText(activity,R.raw.rpt_hdr1));
        } catch (IOException e) {}

        // Layout starts 66 px from the page top, and each step returns the top for the next.
        // Example: the headers move 66 to 104, and a first time row then ends at 137.
        int rptTop = 66;
        rptTop = writeWeekdayHeaders(activity, dbHelper, rptFileWriter, rptTop);

        fillSlots(activity, dbHelper, rptFileWriter, rptTop);

        // The footer sits at a fixed 368 px and does not depend on the top returned by fillSlots.
        String strFooterText = "'"+activity.getString(R.string.app_name)+"' "+ activity.getResources().getString(R.string.text_fotterLogoSuffix);
        try {
            rptFileWriter.append("<div class=\"lbl\" style=\" position: absolute; top: 368px; left: 20px; text-align: center; color: #000;\">"
                    +strFooterText+"</div>");

            rptFileWriter.append("</body></html>");
            rptFileWriter.flush();
            rptFileWriter.close();
        } catch (IOException e) {
            // an unfinished report is closed and not shown; the caller says it was not saved
            try { rptFileWriter.close(); } catch (IOException e2) {}
            // The writer is closed before returning so the file handle is not left open, but the
            // viewer is not started.
            return activity.getResources().getString(R.string.text_file_not_saved);
        }

        // The viewer receives the theme index under "thx" and the absolute report path under "fp".
        // NEW_TASK allows starting from this context, and REORDER_TO_FRONT brings an existing
        // viewer instance in the task forward instead of starting another.
        Intent viewReportIntent = new Intent(activity, ActHtmlViewer.class );
        viewReportIntent.putExtra("thx", ThemeUtil.getThemeIndex(activity));
        viewReportIntent.putExtra("fp", new File(rptFullPath + File.separator + "HTML", rptFilename).getAbsolutePath());
        viewReportIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        viewReportIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(viewReportIntent);

        return rptFilename;
    }



    /**
     * Returns the entry's own name, or the volume profile's name when that is null or empty, cut
     * to at most 12 characters. Returns null when either the schedule row or the profile cannot be
     * loaded.
     */
    private static String findSlotLabel(Context context, DbHelper dbHelper, long entryId, long profileId) {
        ContentValues cvSchRowData = ScheduleDao.loadValues(entryId, context, dbHelper);
        if (cvSchRowData == null || cvSchRowData.size() == 0) return null;

        String strSlotName = cvSchRowData.getAsString( context.getString(R.string.tc_sch_name) );

        ContentValues cvVolumeProfileData = VolumeProfileStore.getValuesById(profileId, context, dbHelper);
        if (cvVolumeProfileData == null || cvVolumeProfileData.size() == 0) return null;

        if (strSlotName == null || strSlotName.isEmpty()) {
            strSlotName = cvVolumeProfileData.getAsString(context.getString(R.string.tc_vp_name));
        }
        // With no name at all the label stays empty.
        if (strSlotName == null) strSlotName = "";
        // Example: a 15-character name keeps its first 12 characters.
        if (strSlotName.length() > 12) {
            strSlotName = strSlotName.substring(0, 12);
        }
        return strSlotName;
    }


    /**
     * Walks the schedule entries of kind 0,0 and collects those sharing a start time into one
     * seven-slot row, index 0 Monday to 6 Sunday. A change of time flushes the collected row
     * through writeTimeRow and clears it. Entries with equal times must therefore arrive
     * consecutively, or they produce separate rows. Returns the top below the last row written.
     */
    private static int fillSlots(Activity activity, DbHelper dbHelper, FileWriter rptFileWriter, int rptTop) {
        Calendar calView = Calendar.getInstance();

        int walesWidthPx = activity.getResources().getDimensionPixelSize(R.dimen.absence_date_btn_width);
        int walesRightMarginPx = activity.getResources().getDimensionPixelSize(R.dimen.absence_date_btn_rightMargin);
        int buttonMinHeightPx = activity.getResources().getDimensionPixelSize(R.dimen.appointment_item_btn_minHeight);
        int rowLabelWidthPx = activity.getResources().getDimensionPixelSize(R.dimen.employeeScheduleRowLabel_width);
        int formInputLabelHPaddingPx = activity.getResources().getDimensionPixelSize(R.dimen.formInputLabel_paddingH);

        int prevHrmin = -1;
        ScheduleSlot[] slots = new ScheduleSlot[7]; //List slots for 1 row
        for (int i=0;i<7; i++) { slots[i] = null; }

        for (ScheduleEntry idValues : ScheduleDao.queryByKind(0,0, activity, dbHelper)) {
            // The first entry meets prevHrmin -1, so no empty row is flushed before any slot is
            // filled.
            if (prevHrmin != idValues.getValues().getAsInteger( activity.getString(R.string.tc_sch_hrmin))) {
                if (prevHrmin != -1) {

                    rptTop = writeTimeRow(activity, dbHelper, rptFileWriter, rptTop, prevHrmin, slots);
                    for (int i = 0; i < 7; i++) slots[i] = null;
                }
            }

            long volumeProfileId = 0;
            ContentValues cvVolumeProfileData;

            volumeProfileId = idValues.getValues().getAsLong( activity.getString(R.string.tc_sch_profile_id) );
            cvVolumeProfileData = VolumeProfileStore.getValuesById(volumeProfileId, activity, dbHelper);
            // An entry whose profile is missing is skipped without updating prevHrmin.
            if (cvVolumeProfileData == null || cvVolumeProfileData.size() == 0) continue;

            int color_b = cvVolumeProfileData.getAsInteger( activity.getString(R.string.tc_vp_color_b) );

            boolean dayOk;
            // calView is reset to Monday for each entry and stepped one day per pass, so index i
            // always matches the weekday tested in the switch: 0 is Monday, 6 is Sunday.
            calView.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            for (int i=0; i<7; i++) {
                dayOk = false;
                switch (calView.get(Calendar.DAY_OF_WEEK)) {
                    case Calendar.MONDAY:
                        if (idValues.getValues().getAsInteger( activity.getString(R.string.tc_sch_mon)) == 1) dayOk = true;
                        break;
                    case Calendar.TUESDAY:
                        if (idValues.getValues().getAsInteger( activity.getString(R.string.tc_sch_tue)) == 1) dayOk = true;
                        break;
                    case Calendar.WEDNESDAY:
                        if (idValues.getValues().getAsInteger( activity.getString(R.string.tc_sch_wed)) == 1) dayOk = true;
                        break;
                    case Calendar.THURSDAY:
                        if (idValues.getValues().getAsInteger( activity.getString(R.string.tc_sch_thu)) == 1) dayOk = true;
                        break;
                    case Calendar.FRIDAY:
                        if (idValues.getValues().getAsInteger( activity.getString(R.string.tc_sch_fri)) == 1) dayOk = true;
                        break;
                    case Calendar.SATURDAY:
                        if (idValues.getValues().getAsInteger( activity.getString(R.string.tc_sch_sat)) == 1) dayOk = true;
                        break;
                    case Calendar.SUNDAY:
                        if (idValues.getValues().getAsInteger( activity.getString(R.string.tc_sch_sun)) == 1) dayOk = true;
                        break;
                }

                // Only an empty slot is filled. When two entries at the same time share a day, the
                // one read first keeps the column.
                if (dayOk == true && slots[i] == null) {
                    ScheduleSlot slot = new ScheduleSlot(idValues.getRowId(),
                            idValues.getValues().getAsLong( activity.getString(R.string.tc_sch_profile_id)),
                            cvVolumeProfileData.getAsInteger( activity.getString(R.string.tc_vp_color_b)),
                            cvVolumeProfileData.getAsInteger( activity.getString(R.string.tc_vp_color_b)),
                            idValues.getValues().getAsInteger( activity.getString(R.string.tc_sch_hrmin)),
                            idValues.getValues().getAsInteger( activity.getString(R.string.tc_sch_rtcalarm_hrmin))
                    );
                    slots[i] = slot;
                }

                calView.add(Calendar.DATE,1);
            }

            prevHrmin = idValues.getValues().getAsInteger( activity.getString(R.string.tc_sch_hrmin));
        }

        // An empty query leaves prevHrmin at -1, so no final row is written. Otherwise the last
        // group, which no later time change has flushed, is written here.
        if (prevHrmin >= 0 && prevHrmin < 2400 ) {
            rptTop = writeTimeRow(activity, dbHelper, rptFileWriter, rptTop, prevHrmin, slots);
            for (int i = 0; i < 7; i++) slots[i] = null;
        }

        return rptTop;
    }


    /**
     * Writes seven weekday headers, Monday first, starting at left 88 px to line up with the
     * columns of writeTimeRow. Returns rptTop + 38 as the top of the first time row.
     */
    private static int writeWeekdayHeaders(Activity activity, DbHelper dbHelper, FileWriter rptFileWriter, int rptTop) {
        Calendar calView = Calendar.getInstance();
        int firstDayOfWeek = calView.get(Calendar.DAY_OF_WEEK);
        calView.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

        int walesWidthPx = activity.getResources().getDimensionPixelSize(R.dimen.absence_date_btn_width);
        int walesRightMarginPx = activity.getResources().getDimensionPixelSize(R.dimen.absence_date_btn_rightMargin);

        String strWeekdayOptionlist = "1,2,3,4,5,6,7";
        final int SLOT_SPACE = 9,
                SLOT_WIDTH =141-SLOT_SPACE,
                SLOT2BAR_SPACE_WIDTH = 134,
                SLOT2BAR_SPACE_HEIGHT = 33;
        int i = 7;
        // The header starts at 9 + 79 = 88 px, matching the first slot column in writeTimeRow.
        int writerLeft = SLOT_SPACE + 79;
        int writerTop = rptTop;
        while(i-- > 0) {
            if (strWeekdayOptionlist.matches(".*[0-9].*" )) {
                String[] strArrDays = strWeekdayOptionlist.split(",");
                for (String strDay: strArrDays) {
                    int day = Integer.parseInt(strDay.trim());
                    day = day == 7 ? 0 : day;
                    if (day+1 == calView.get(Calendar.DAY_OF_WEEK)) {
                        break;
                    }
                }
            }
            LinearLayout linLayout = new LinearLayout(activity);
            linLayout.setOrientation(LinearLayout.VERTICAL);
            linLayout.setPadding(0, activity.getResources().getDimensionPixelSize( R.dimen.formInputLabel_paddingV),
                    0, activity.getResources().getDimensionPixelSize( R.dimen.formInputLabel_paddingV));

            String dowStr = "";
            // %ta yields the default locale's short weekday name.
            dowStr = String.format(Locale.getDefault(), "%ta", calView);

            int calViewDOW = calView.get(Calendar.DAY_OF_WEEK);
            String backgroundColor = "#ececec";
            String dowSpanTextSetting = "color: #000; font-weight:normal;";
            // Sunday is set apart with a pink background and bold red text.
            if (calViewDOW == Calendar.SUNDAY) {
                backgroundColor = "#ffdddd";
                dowSpanTextSetting = "color: #cc0000; font-weight:bold;";
            }

            try {
                // As in writeTimeRow, the empty div's borders draw a filled box, here 132 px wide
                // and 32 px tall.
                rptFileWriter.append("<div class=\"\" style=\"position: absolute; border-top: "+16
                        +"px solid " + backgroundColor + "; border-bottom: "+16+"px solid " + backgroundColor + "; border-left: "+66
                        +"px solid " + backgroundColor + "; border-right: "+66+"px solid " + backgroundColor + "; top: "
                        + (writerTop)+"px; left: "+ (writerLeft)+"px;\"></div>");

                if (calViewDOW == Calendar.SUNDAY) dowSpanTextSetting = "color: #AA0000; font-weight:bold;";
                // The label sits 5 px below the box's top and is 134 px wide.
                rptFileWriter.append("<div class=\"lbl\" style=\"position: absolute; top: "+((writerTop)+(5))+"px; left: "+((writerLeft)+(0))+"px; width: "
                        +SLOT2BAR_SPACE_WIDTH+"px; height: "+SLOT2BAR_SPACE_HEIGHT+"px; padding-top: 4px;  text-align: center; "+dowSpanTextSetting+" \">"
                        +dowStr+"</div>");
                writerLeft += SLOT_SPACE + SLOT_WIDTH;
            } catch (IOException e) { }

            calView.add(Calendar.DATE,1);
        }
        // The header advances 33 px for its height plus a 5 px gap.
        writerTop += 33+5;


        return writerTop;
    }

    /**
     * Reads a raw resource as UTF-8, line by line, ending every line with '\n' whatever the
     * resource's own line endings are. Returns null if reading fails.
     */
    private static String readRawText(Context context, int resourceId) {
        StringBuilder builder = new StringBuilder();
        try {
            InputStream inputStream = context.getResources().openRawResource(resourceId);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String s;
            while ((s = bufferedReader.readLine()) != null) {
                builder.append(s);
                builder.append('\n');
            }
            bufferedReader.close();
        } catch (IOException e) {
            return null;
        }
        return builder.toString();
    }

    /**
     * Shows an OK or failure alert. It does nothing for a null or finishing activity, whose window
     * can no longer host a dialog, and swallows any exception thrown by show.
     */
    public static void showReportDialog(Activity activity, boolean success, String rptFullPath) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);

        final AlertDialog dlg = dlgBuilder.create();
        if (success) {
            dlg.setTitle("OK");
            // The path is shown with "/mnt" removed.
            dlg.setMessage(activity.getResources().getString(R.string.text_file_saved)+":\n" + rptFullPath.replace("/mnt",""));
        } else {
            dlg.setTitle("!");
            dlg.setMessage(activity.getResources().getString(R.string.text_file_not_saved));
        }
        dlg.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        try {
            dlg.show();
        } catch (Exception e) {
        }
    }
}
