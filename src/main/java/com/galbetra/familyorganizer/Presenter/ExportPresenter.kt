/*
 * Drives the export screen: it restores the last saved export filters into the activity, reacts to
 * its clicks and picker results, and on export builds an HTML or CSV report of the chosen
 * categories over a date range, then hands the file to a mail app. The activity holds all view
 * state, and the presenter reads it back through getters, snapshotting it into an Exporter before
 * the work moves to a background executor. A weakly held Runnable builds the file, clears the busy
 * flag and posts onLoadCompleted to the activity's handler, which wraps the file in a send intent.
 * Both report builders query the database directly and resolve member, category and tag ids
 * through maps.
 */
package com.galbetra.familyorganizer.Presenter

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import android.view.View
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.galbetra.familyorganizer.Activities.ExportActivity
import com.galbetra.familyorganizer.AppConstants
import com.galbetra.familyorganizer.AppConstants.EditTextType
import com.galbetra.familyorganizer.AppConstants.ExportType
import com.galbetra.familyorganizer.DB.DBDataSource
import com.galbetra.familyorganizer.Executor.DefaultExecutorSupplier
import com.galbetra.familyorganizer.LocalDataSource.LocalDataSource
import com.galbetra.familyorganizer.Managers.PermissionManager
import com.galbetra.familyorganizer.Model2.Exporter
import com.galbetra.familyorganizer.R
import com.galbetra.familyorganizer.utils.DateUtility
import com.galbetra.familyorganizer.utils.ExportLoadListener
import com.galbetra.familyorganizer.utils.SLUtils
import com.galbetra.familyorganizer.getCalendarInstance
import com.galbetra.familyorganizer.getYear
import com.galbetra.familyorganizer.getMonth
import com.galbetra.familyorganizer.getDay
import com.galbetra.familyorganizer.getHour
import com.galbetra.familyorganizer.getMinutes
import com.galbetra.familyorganizer.setHour
import com.galbetra.familyorganizer.setMinute
import com.galbetra.familyorganizer.setSeconds
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Acts as the ExportLoadListener whose onLoadCompleted receives the finished report file and the
 * email subject.
 */
class ExportPresenter(val activity:ExportActivity):ExportLoadListener {
    /**
     * Both data sources are shared instances obtained with the application context;
     * localDataSource only supplies the saved filter JSON, while dbDataSource feeds the family
     * member map and every report query.
     */
    val localDataSource: LocalDataSource = LocalDataSource.getInstance (activity.applicationContext)
    val dbDataSource: DBDataSource = DBDataSource.getInstance (activity.applicationContext)

    /**
     * Set while a report is being generated. compareAndSet in the export click lets only one job
     * start at a time, and the background job clears the flag once the file is written or has
     * failed.
     */
    val loadingAtomicBoolean = AtomicBoolean(false)
    /**
     * Display labels for the two formats, read from string resources, HTML first and CSV second.
     */
    val exportChoices = arrayOf(activity.getString(R.string.export_format_type_html), activity.getString(R.string.export_format_type_csv))

    /**
     * Pieces of the email subject, which getEmailTitle joins with single spaces as from-text,
     * start date, to-text and end date.
     */
    val REPORT_TITLE_FROM = "Family's report from"
    val REPORT_TITLE_TO = "to"
    val NO_DATA_TITLE = "No Data"
    val NO_DATA_DESCRIPTION = "There is no data for the date range and entry types that you selected."

    /**
     * Every section's table opens with the same borderless 800-wide tag, and
     * HTML_DATA_TABLE_END_TAG closes it with two line breaks before the next section.
     */
    val HTML_DATA_TABLE_CALENDAR_START_TAG = "<table width=800 border=0>"
    val HTML_DATA_TABLE_TODO_START_TAG = "<table width=800 border=0>"
    val HTML_DATA_TABLE_JOURNAL_START_TAG = "<table width=800 border=0>"
    val HTML_DATA_TABLE_STICKY_START_TAG = "<table width=800 border=0>"
    val HTML_DATA_TABLE_WALLET_START_TAG = "<table width=800 border=0>"
    val HTML_DATA_TABLE_END_TAG = "</table><br><br>"
    /**
     * Filled with a style attribute and a section name, giving an inline h2 heading such as
     * Calendar or Wallet.
     */
    val HTML_DATA_HEADER_FORMAT = "<h2 %s>%s</h2><br>"
    val HTML_TITLE_STYLE = "style=\"display:inline\""
    /**
     * Nine cells per schedule row: start date, start time, end date, end time, event, members,
     * notes, calendar and location. The header passes blanks for the two time columns, and each
     * String.format call must supply exactly as many arguments as there are placeholders.
     */
    val HTML_SCHEDULE_TITLE_FORMAT = "<tr style=\"cellspacing=20\"><td><h3 style=\"display:inline\">%s</h3></td><td><h3 style=\"display:inline\">%s</h3></td><td><h3 style=\"display:inline\">%s</h3></td><td><h3 style=\"display:inline\">%s</h3></td><td><h3 style=\"display:inline\">%s</h3></td><td><h3 style=\"display:inline\">%s</h3></td><td><h3 style=\"display:inline\">%s</h3></td><td><h3 style=\"display:inline\">%s</h3></td><td><h3 style=\"display:inline\">%s</h3></td></tr><br>"
    val HTML_SCHEDULE_TEXT_FORMAT = "<tr style=\"font-size:10pt;cellspacing=20\"><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td></tr>"
    val HTML_TODO_TITLE_FORMAT = "<tr style=\"cellspacing=20\"><td><h3 style=\"display:inline\">%s</h3></td><td><h3 style=\"display:inline\">%s</h3></td><td><h3 style=\"display:inline\">%s</h3></td><td><h3 style=\"display:inline\">%s</h3></td><br>"
    /**
     * Date and time share the first cell, separated by three non-breaking spaces, so five values
     * fill four cells, matching the four-column header above.
     */
    val HTML_TODO_TEXT_FORMAT = "<tr style=\"font-size:10pt;cellspacing=20\"><td>%s&nbsp&nbsp&nbsp%s</td><td>%s</td><td>%s</td><td>%s</td>"
    val HTML_JOURNAL_TITLE_FORMAT = "<tr style=\"cellspacing=20\"><td><h3 style=\"display:inline\">%s</h3></td><td><h3 style=\"display:inline\">%s</h3></td></tr><br>"
    /**
     * Date and time again share the first cell; the second cell holds the journal text.
     */
    val HTML_JOURNAL_TEXT_FORMAT = "<tr style=\"font-size:10pt;cellspacing=20\"><td>%s&nbsp&nbsp&nbsp%s</td><td>%s</td></tr>"
    val HTML_STICKY_TITLE_FORMAT = "<tr style=\"cellspacing=20\"><td><h3 style=\"display:inline\">%s</h3></td><td><h3 style=\"display:inline\">%s</h3></td></tr><br>"
    val HTML_STICKY_TEXT_FORMAT = "<tr style=\"font-size:10pt;cellspacing=20\"><td>%s</td><td>%s</td></tr>"
    val HTML_WALLET_TITLE_FORMAT = "<tr style=\"cellspacing=20\"><td><h3 style=\"display:inline\">%s</h3></td><td><h3 style=\"display:inline\">%s</h3></td><td><h3 style=\"display:inline\">%s</h3></td><td><h3 style=\"display:inline\">%s</h3></td><td><h3 style=\"display:inline\">%s</h3></td><td><h3 style=\"display:inline\">%s</h3></td></tr><br>"
    /**
     * Seven values fill six cells: date and time share the first, then amount, category, members,
     * tags and notes.
     */
    val HTML_WALLET_TEXT_FORMAT = "<tr style=\"font-size:10pt;cellspacing=20\"><td>%s&nbsp&nbsp&nbsp%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td><td>%s</td></tr>"

    /**
     * Each CSV field is wrapped in double quotes before being joined with this delimiter, so
     * commas inside names or notes stay within one field; each record ends with CSV_LINE_BREAK and
     * an extra one closes each section.
     */
    val CSV_DELIMITER = ","
    val CSV_LINE_BREAK = "\n"

    /**
     * Called once after the activity is created. The filters come first so the views hold values
     * before anything reads them, and the member map loaded next is what both report builders use
     * to turn member ids into names.
     */
    fun notifyPresenterOfOnCreateCompleted() {
        initDefaultFilters()
        retrieveFamilyMembers()
    }

    /**
     * Hides the loading page if it is still showing when the activity resumes, so a resume never
     * leaves the screen behind it.
     */
    fun notifyPresenterOfOnResumeCompleted() {
        if (activity.getLoadingPageVisibility() == View.VISIBLE) {
            activity.setLoadingPageVisibility(View.GONE)
        }
    }

    /**
     * Bitmaps are left out; the map is only used to look up members by id for their names in the
     * reports.
     */
    private fun retrieveFamilyMembers() {
        activity.familyMembersMap = dbDataSource.allfamilyMembersWithoutBitmaps
    }

    /**
     * Restores the last saved filters: the stored JSON is parsed into an Exporter on the activity,
     * and any parse exception falls back to a fresh Exporter with its default values. The format,
     * both dates (display text plus the Date kept as tag) and the five category switches are then
     * pushed into the views.
     */
    private fun initDefaultFilters() {
        val serializedExportData = localDataSource.exporterData

        try {
            activity.exporter = Gson().fromJson(serializedExportData, Exporter::class.java)
        } catch (e: Exception) {
            activity.exporter = Exporter()
        }

        // The date tags keep the Date objects themselves; only the displayed text comes from
        // filterDateString.
        val strStartDate = DateUtility.filterDateString(activity.exporter.startDate)
        val strEndDate = DateUtility.filterDateString(activity.exporter.endDate)

        setExportType(activity.exporter.exportType)
        activity.setStartDateEditTextTextAndTag(strStartDate, activity.exporter.startDate)
        activity.setEndDateEditTextTextAndTag(strEndDate, activity.exporter.endDate)

        //calendar
        activity.setCalendarSelection(activity.exporter.calendarCheck)
        //todo
        activity.setTodoSelection(activity.exporter.todoCheck)
        //stickynotes
        activity.setStickyNotesSelection(activity.exporter.stickyCheck)
        //journal
        activity.setJournalSelection(activity.exporter.journalCheck)
        //wallet
        activity.setWalletSelection(activity.exporter.walletCheck)
    }

    /**
     * Shows the ExportType enum name for an ordinal and keeps the ordinal as the tag, which
     * generateExporterFromUIComponents reads back later; any other value leaves the field
     * unchanged.
     */
    private fun setExportType(exportType:Int) {
        when (exportType) {
            ExportType.HTML.ordinal -> {
                activity.setExportTypeEditTextAndTag(ExportType.HTML.toString(), exportType)
            }
            ExportType.CSV.ordinal -> {
                activity.setExportTypeEditTextAndTag(ExportType.CSV.toString(), exportType)
            }
        }
    }

    /**
     * Opens the format dialog preselected with the current ordinal; the choice comes back through
     * notifyPresenterOfExportTypePicked.
     */
    fun notifyPresenterOfFormatContainerClick() {
        activity.openFormatTypeDialog(activity.getExportTypeEditTextTag())
    }

    /**
     * Seeds the date picker with the current start date from the tag; the startDate type travels
     * with the dialog so notifyPresenterOfDatePickerResult knows which field the picked day
     * belongs to.
     */
    fun notifyPresenterOfStartDateEditTextClick() {
        val calendar = getCalendarInstance(activity.getStartDateEditTextTag())
        val startDateType = AppConstants.EditTextType.startDate

        activity.openDatePickerDialog(calendar.getYear(), calendar.getMonth(), calendar.getDay(), startDateType)
    }

    /**
     * Same as the start date click, but seeded from and tagged for the end date field.
     */
    fun notifyPresenterOfEndDateEditTextClick() {
        val calendar = getCalendarInstance(activity.getEndDateEditTextTag())
        val endDateType = AppConstants.EditTextType.endDate

        activity.openDatePickerDialog(calendar.getYear(), calendar.getMonth(), calendar.getDay(), endDateType)
    }

    /**
     * Builds midnight of the picked day; month goes to Calendar.set unchanged, so it must be
     * zero-based as Calendar expects. The other field's date is read from its tag, both pass
     * through refactorDatesIfNeeded, which may change them in place, and only then are both fields
     * rewritten, so a correction to either shows at once.
     */
    fun notifyPresenterOfDatePickerResult(year:Int, month:Int, day:Int, editTextType:AppConstants.EditTextType) {
        val newCal = Calendar.getInstance()

        when (editTextType.value) {
            EditTextType.startDate.value -> {
                newCal.set(year, month, day, 0, 0, 0)
                // The six-argument set leaves milliseconds as they were, and leftover milliseconds
                // would make the equality test in refactorDatesIfNeeded fail for two picks of the
                // same day.
                newCal.set(Calendar.MILLISECOND, 0)

                val newStartDate = newCal.time
                val endCal = getCalendarInstance(activity.getEndDateEditTextTag())

                // The stored end date is reset through setHour, setMinute, setSeconds and the
                // millisecond field, so the same day picked for both ends can compare equal in
                // refactorDatesIfNeeded.
                endCal.setHour(0)
                endCal.setMinute(0)
                endCal.setSeconds(0)
                endCal.set(Calendar.MILLISECOND, 0)

                val newEndDate = endCal.time

                refactorDatesIfNeeded(editTextType, newStartDate, newEndDate)

                val strStartDate = DateUtility.filterDateString(newStartDate)
                val strEndDate = DateUtility.filterDateString(newEndDate)

                activity.setStartDateEditTextTextAndTag(strStartDate, newStartDate)
                activity.setEndDateEditTextTextAndTag(strEndDate, newEndDate)
            }
            EditTextType.endDate.value -> {
                // The start date is reused as stored in its tag, without being brought to midnight
                // here; the check below may still move it.
                var startDate = activity.getStartDateEditTextTag()

                newCal.set(year, month, day, 0, 0, 0)
                newCal.set(Calendar.MILLISECOND, 0)

                val newEndDate = newCal.time

                refactorDatesIfNeeded(editTextType, startDate, newEndDate)

                val strStartDate = DateUtility.filterDateString(startDate)
                val strEndDate = DateUtility.filterDateString(newEndDate)

                activity.setStartDateEditTextTextAndTag(strStartDate, startDate)
                activity.setEndDateEditTextTextAndTag(strEndDate, newEndDate)
            }
        }
    }

    /**
     * Keeps start no later than end by rewriting the two Date objects in place through their time
     * setters, which is why callers format their own Dates afterwards. If start is after end, the
     * field not being edited moves: a start picked on the 10th with the end on the 5th sets the
     * end to the 10th plus seven days, the 17th; an end picked on the 12th with the start on the
     * 20th sets the start to the 5th.
     */
    private fun refactorDatesIfNeeded(textType: AppConstants.EditTextType, startGMT:Date, endGMT:Date) {
        if (startGMT.after(endGMT)) {
            val startCalendar = Calendar.getInstance()
            val endCalendar = Calendar.getInstance()

            startCalendar.time = startGMT
            endCalendar.time = endGMT

            if (textType.value == EditTextType.startDate.value) {
                // The five-argument set copies start's year, month, day and hour but keeps end's
                // own minutes; seconds and milliseconds stay as end had them.
                endCalendar.set(startCalendar.getYear(),
                        startCalendar.getMonth(),
                        startCalendar.getDay(),
                        startCalendar.getHour(),
                        endCalendar.getMinutes())

                endCalendar.add(Calendar.DAY_OF_MONTH, 7)
            } else if (textType.value == EditTextType.endDate.value) {
                startCalendar.set(endCalendar.getYear(),
                        endCalendar.getMonth(),
                        endCalendar.getDay(),
                        endCalendar.getHour(),
                        startCalendar.getMinutes())
                startCalendar.add(Calendar.DAY_OF_MONTH, -7)
            }

            startGMT.time = startCalendar.time.time
            endGMT.time = endCalendar.time.time
        } else if (startGMT == endGMT) { //if equal, then set end date to 23:59:59
            val startCalendar = Calendar.getInstance()
            val endCalendar = Calendar.getInstance()

            startCalendar.time = startGMT
            endCalendar.time = endGMT

            // Only the end moves, keeping a one-day range inclusive: with both at midnight of the
            // 10th, the end becomes 23:59:59 of the 10th, while its milliseconds stay as they
            // were.
            endCalendar.set(startCalendar.getYear(),
                    startCalendar.getMonth(),
                    startCalendar.getDay(),
                    23,
                    59,
                    59)

            startGMT.time = startCalendar.time.time
            endGMT.time = endCalendar.time.time
        }
    }

    /**
     * Called with the dialog's chosen ordinal; the display text and the tag both update through
     * setExportType.
     */
    fun notifyPresenterOfExportTypePicked(exportType:Int) {
        setExportType(exportType)
    }

    /**
     * Each container click flips its switch by reading the current state from the activity and
     * setting the opposite; the four handlers below follow the same pattern.
     */
    fun notifyPresenterOfCalendarContainerClick() {
        activity.setCalendarSelection(!activity.getIsCheckedForCalendarSwitch())
    }

    fun notifyPresenterOfTodoContainerClick() {
        activity.setTodoSelection(!activity.getIsCheckedForTodoSwitch())
    }

    fun notifyPresenterOfStickyNotesContainerClick() {
        activity.setStickyNotesSelection(!activity.getIsCheckedForStickyNotesSwitch())
    }

    fun notifyPresenterOfJournalContainerClick() {
        activity.setJournalSelection(!activity.getIsCheckedForJournalSwitch())
    }

    fun notifyPresenterOfWalletContainerClick() {
        activity.setWalletSelection(!activity.getIsCheckedForWalletSwitch())
    }

    /**
     * Checks run in order: at least one category, then write permission, which when missing is
     * only requested and ends this click without exporting. The Exporter snapshot is built here on
     * the UI thread, so the background job never reads views and later edits do not change a
     * running export. If compareAndSet finds a job already running, the click does nothing.
     */
    fun notifyPresenterOfExportButtonClick() {
        if (!atLeastOneCategory()) {
            activity.displayError()
        } else {
            if (!PermissionManager.checkWriteDataPermission(activity)) {
                PermissionManager.requesExportPermission(activity, PermissionManager.PERMISSION_REQUEST_CODE_WRITE_GALLERY)
            } else {
                val exporter = generateExporterFromUIComponents()

                if (loadingAtomicBoolean.compareAndSet(false, true)) {
                    activity.setLoadingPageVisibility(View.VISIBLE)
                    // The work goes to the light-weight background executor, and the Runnable
                    // holds the presenter only through a WeakReference.
                    val IO_EXECUTOR = DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks()
                    IO_EXECUTOR.execute(DataLoaderGenerateAttachment(WeakReference(this), exporter))
                }
            }
        }
    }

    /**
     * A nested, not inner, class, so it carries no implicit reference to the presenter; only the
     * WeakReference reaches it, and if the presenter has been collected when the job runs, nothing
     * happens at all. It writes the report off the main thread, clears the busy flag, then posts
     * the result to the activity's handler.
     */
    class DataLoaderGenerateAttachment(val exportPresenterWeakReference: WeakReference<ExportPresenter>, val exporter:Exporter) : Runnable {
        override fun run() {
            val exportPresenter = exportPresenterWeakReference.get()

            if (exportPresenter != null) {
                var report: File? = null

                // An export type other than HTML or CSV leaves report null, and onLoadCompleted
                // then starts no email.
                when (exporter.exportType) {
                    ExportType.HTML.ordinal -> {
                        report = exportPresenter.generateHTMLReportFile(exporter)
                    }
                    ExportType.CSV.ordinal -> {
                        report = exportPresenter.generateCSVReport(exporter)
                    }
                }

                // Cleared before the result is posted, so a new export can be started while the
                // mail intent is still being delivered.
                exportPresenter.loadingAtomicBoolean.set(false)

                // The subject is built and onLoadCompleted runs on the handler's thread; the
                // isFinishing check keeps a closing activity from launching the mail chooser.
                exportPresenter.activity.handler.post(java.lang.Runnable {
                    if (!exportPresenter.activity.isFinishing) {
                        exportPresenter.onLoadCompleted(report, exportPresenter.getEmailTitle(exporter))
                    }
                })
            }
        }
    }

    override fun onLoadCompleted(file: File?, title:String) {
        if (activity.getLoadingPageVisibility() == View.VISIBLE) {
            activity.setLoadingPageVisibility(View.GONE)
        }

        // A null file means nothing was produced, so no email intent is started. The report is
        // sent as an attachment, which only ACTION_SEND carries; the mailto selector keeps the
        // choice to mail apps, and the provider's URI grants them read access to the file.
        if (file != null) {
            val selectorIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, title)
            // getUriForFile needs the authority to match a FileProvider configured for the app and
            // the file to lie under one of its configured paths; otherwise it throws
            // IllegalArgumentException.
            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "com.galbetra.familyorganizer.export.provider", file))
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            emailIntent.selector = selectorIntent

            activity.sendEmail(emailIntent)
        }
    }

    /**
     * Builds one HTML string section by section for each checked category, in the order calendar,
     * to-do, journal, sticky notes, wallet. Each section is a heading, a table start, a header
     * row, one row per record and the end tag, even when its query returns nothing. User text
     * passes through htmlText so markup characters in names or notes cannot break the table. The
     * result goes to exports under the app-specific external files directory, and null comes back
     * if the text is empty or writing fails.
     */
    private fun generateHTMLReportFile(exporter: Exporter):File? {
        val report = StringBuilder()

        if (exporter.calendarCheck) {
            // Records come from the database between the exporter's start and end dates; calendar,
            // journal and wallet lists keep the order returned, while to-do and sticky lists are
            // sorted below.
            val categorySchedule = dbDataSource.getScheduleBetweenDates(exporter.startDate, exporter.endDate)
            val categoryTitle = String.format(HTML_DATA_HEADER_FORMAT, HTML_TITLE_STYLE, "Calendar")
            report.append(categoryTitle)
            report.append(HTML_DATA_TABLE_CALENDAR_START_TAG)

            val headerText = String.format(HTML_SCHEDULE_TITLE_FORMAT, "Start", "", "End", "", "Event", "Members", "Notes", "Calendar", "Location")
            report.append(headerText)

            if (categorySchedule.size > 0) {
                for (schedule in categorySchedule) {
                    val sbRecord = StringBuilder()
                    val sbMembers = StringBuilder()

                    // Ids with no entry in the member map are dropped rather than shown; the rest
                    // become names joined by ", ", and the trailing separator is cut by deleting
                    // the last two characters. With names A and B the builder holds "A, B, " and
                    // then "A, B".
                    var familyMemberIds = schedule.memberIds.filter { activity.familyMembersMap.containsKey(it) }
                    val familyMembers = familyMemberIds.map { activity.familyMembersMap[it] }

                    for (member in familyMembers) {
                        if (member != null) {
                            sbMembers.append(member.memberName + ", ")
                        }
                    }

                    // Guarded because deleting two characters from an empty builder would throw
                    // StringIndexOutOfBoundsException.
                    if (sbMembers.isNotEmpty()) {
                        sbMembers.delete(sbMembers.length-2, sbMembers.length )
                    }

                    // An allDay value of 1 prints All Day in place of both times; empty notes and
                    // location show as a dash.
                    if (schedule.allDay == 1) {
                        val textRow = String.format(HTML_SCHEDULE_TEXT_FORMAT,
                                DateUtility.digitDateExportHTML(schedule.startGMT),
                                "All Day",
                                DateUtility.digitDateExportHTML(schedule.endGMT),
                                "All Day",
                                htmlText(schedule.scheduleName),
                                htmlText(sbMembers.toString()),
                                htmlText(if (schedule.notes != "") schedule.notes else "-"),
                                "Family Organizer",
                                htmlText(if (schedule.location != "") schedule.location else "-"))
                        sbRecord.append(textRow)
                    } else {
                        val textRow = String.format(HTML_SCHEDULE_TEXT_FORMAT,
                                DateUtility.digitDateExportHTML(schedule.startGMT),
                                DateUtility.timeString(schedule.startGMT),
                                DateUtility.digitDateExportHTML(schedule.endGMT),
                                DateUtility.timeString(schedule.endGMT),
                                htmlText(schedule.scheduleName),
                                htmlText(if (sbMembers.isEmpty()) "-" else sbMembers.toString()),
                                htmlText(if (schedule.notes != "") schedule.notes else "-"),
                                "Family Organizer",
                                htmlText(if (schedule.location != "") schedule.location else "-"))
                        sbRecord.append(textRow)
                    }

                    sbRecord.append("")
                    report.append(sbRecord)
                }
            }
            report.append(HTML_DATA_TABLE_END_TAG)
        }

        if (exporter.todoCheck) {
            val listTodos = dbDataSource.getTodoBetweenDates(exporter.startDate, exporter.endDate)
            val categoryTitle = String.format(HTML_DATA_HEADER_FORMAT, HTML_TITLE_STYLE, "To-do")
            report.append(categoryTitle)
            report.append(HTML_DATA_TABLE_TODO_START_TAG)
            val headerText = String.format(HTML_TODO_TITLE_FORMAT, "Due Date", "To-do", "Members", "Notes")
            report.append(headerText)
            if (listTodos.size > 0) {
                listTodos.sortBy {
                    it.dueGMT
                }
                val todoEntryText = StringBuilder()
                for (todo in listTodos) {
                    val sbMembers = StringBuilder()
                    var familyMemberIds = todo.memberIds.filter { activity.familyMembersMap.containsKey(it) }
                    val familyMembers = familyMemberIds.map { activity.familyMembersMap[it] }

                    for (member in familyMembers) {
                        if (member != null) {
                            sbMembers.append(member.memberName + ", ")
                        }
                    }

                    if (sbMembers.isNotEmpty()) {
                        sbMembers.delete(sbMembers.length-2, sbMembers.length )
                    }

                    todoEntryText.append(String.format(HTML_TODO_TEXT_FORMAT,
                            DateUtility.digitDateExportHTML(todo.dueGMT),
                            DateUtility.timeString(todo.dueGMT),
                            htmlText(todo.toDoName),
                            htmlText(if (sbMembers.isEmpty()) "-" else sbMembers.toString()),
                            htmlText(if (todo.notes != "") todo.notes else "-")))
                }

                report.append(todoEntryText)
            }
            report.append(HTML_DATA_TABLE_END_TAG)
        }

        if (exporter.journalCheck) {
            // Journals are fetched without attachments, so only their text reaches the report, as
            // the section title says.
            val listJournals = dbDataSource.getJournalsBetweenDatesWithoutAnyAttachments(exporter.startDate, exporter.endDate)
            val categoryTitle = String.format(HTML_DATA_HEADER_FORMAT, HTML_TITLE_STYLE, "Journal (Text Only)")
            report.append(categoryTitle)
            report.append(HTML_DATA_TABLE_JOURNAL_START_TAG)
            val headerText = String.format(HTML_JOURNAL_TITLE_FORMAT, "Date", "Journal")
            report.append(headerText)
            for (journal in listJournals) {
                val journalEntryText = String.format(HTML_JOURNAL_TEXT_FORMAT,
                        DateUtility.digitDateExportHTML(journal.dateGMT),
                        DateUtility.timeString(journal.dateGMT),
                        htmlText(journal.journalContent))
                report.append(journalEntryText)
            }
            report.append(HTML_DATA_TABLE_END_TAG)
        }

        if (exporter.stickyCheck) {
            val listStickyNotes = dbDataSource.getStickysBetweenDates(exporter.startDate, exporter.endDate)
            // Sticky notes are sorted by date in place before output.
            listStickyNotes.sortBy { it.dateGMT }
            val categoryTitle = String.format(HTML_DATA_HEADER_FORMAT, HTML_TITLE_STYLE, "Sticky Notes")
            report.append(categoryTitle)
            report.append(HTML_DATA_TABLE_STICKY_START_TAG)
            val headerText = String.format(HTML_STICKY_TITLE_FORMAT, "Date", "Sticky Note")
            report.append(headerText)
            for (sticky in listStickyNotes) {
                val stickyEntryText = String.format(HTML_STICKY_TEXT_FORMAT,
                        DateUtility.digitDateExportHTML(sticky.dateGMT),
                        htmlText(sticky.note))
                report.append(stickyEntryText)
            }
            report.append(HTML_DATA_TABLE_END_TAG)
        }

        if (exporter.walletCheck) {
            // The category and tag maps are loaded once per export, and each wallet entry then
            // looks up its category and tags by id.
            val listWalletEntries = dbDataSource.getWalletBetween(exporter.startDate, exporter.endDate)
            val mapWalletCategories = dbDataSource.walletCategoriesAsMap
            val mapTagTokens = dbDataSource.allTagTokensMapById

            val categoryTitle = String.format(HTML_DATA_HEADER_FORMAT, HTML_TITLE_STYLE, "Wallet")
            report.append(categoryTitle)
            report.append(HTML_DATA_TABLE_WALLET_START_TAG)
            val headerText = String.format(HTML_WALLET_TITLE_FORMAT, "Date", "Amount", "Category", "Member", "Tags", "Notes")
            report.append(headerText)
            for (wallet in listWalletEntries) {
                val sbMembers = StringBuilder()
                val familyMemberIds = wallet.memberIds.filter { activity.familyMembersMap.containsKey(it) }
                val familyMembers = familyMemberIds.map { activity.familyMembersMap[it] }

                for (member in familyMembers) {
                    if (member != null) {
                        sbMembers.append(member.memberName + ", ")
                    }
                }

                if (sbMembers.isNotEmpty()) {
                    sbMembers.delete(sbMembers.length-2, sbMembers.length )
                }

                val sbTags = StringBuilder()
                // As with members, tag ids missing from the map are dropped, and the names are
                // joined by ", " with the trailing separator cut.
                val walletTagTokenIds = wallet.tags.filter { mapTagTokens.containsKey(it) }
                val tagTokens = walletTagTokenIds.map { mapTagTokens.get(it) }

                for (tagToken in tagTokens) {
                    sbTags.append(StringBuilder().append(tagToken?.tagName).append(", ").toString())
                }

                if (sbTags.isNotEmpty()) {
                    sbTags.delete(sbTags.length-2, sbTags.length)
                }

                // A category id absent from the map gives an empty name, which is printed as a
                // dash.
                val category = if (mapWalletCategories.containsKey(wallet.category)) mapWalletCategories[wallet.category]?.categoryName!! else ""
                // The amount is rounded half up to two decimals and printed without exponent,
                // prefixed by the negative currency symbol for expenses or the plain one
                // otherwise: 12.5 becomes 12.50 and 3.456 becomes 3.46 after the symbol.
                val amount = (if (wallet.isExpense) SLUtils.getCurrentNegativeCurrencySymbol() else SLUtils.currentCurrencySymbol) + BigDecimal(wallet.amount.toDouble()).setScale(2, RoundingMode.HALF_UP).toPlainString()
                val walletEntryText = String.format(HTML_WALLET_TEXT_FORMAT,
                        DateUtility.digitDateExportHTML(wallet.dateGMT),
                        DateUtility.timeString(wallet.dateGMT),
                        htmlText(amount),
                        htmlText(if (category == "") "-" else category),
                        htmlText(if (sbMembers.isEmpty()) "-" else sbMembers.toString()),
                        htmlText(if (sbTags.isEmpty()) "-" else sbTags.toString()),
                        htmlText(if (wallet.notes != "") wallet.notes else "-"))
                report.append(walletEntryText)
            }
            report.append(HTML_DATA_TABLE_END_TAG)
        }

        // The builder is empty only when no category flag is set, so a section with no records
        // still yields a file holding its heading and header row.
        if (report.isNotEmpty()) {
            val root = activity.getExternalFilesDir(null)
            val myDir = File("$root/exports")

            if (!myDir.exists()) {
                myDir.mkdirs()
            }

            // Names carry the current time in milliseconds, so each export gets a new file; an
            // existing file of the same name is deleted first.
            val currentFilename = "fo_export_${System.currentTimeMillis()}.html"

            val file = File(myDir, currentFilename)

            if (file.exists()) {
                file.delete()
            }

            // Any exception or error while opening or writing the file returns null, and
            // onLoadCompleted then sends nothing.
            try {
                val fos = FileOutputStream(file)
                val printStream = PrintStream(fos)
                printStream.print(report.toString())
                printStream.close()
                fos.flush()
                fos.close()
                // PrintStream keeps write errors to itself; a full disk only shows here.
                if (printStream.checkError()) {
                    return null
                }
            } catch (e: Throwable) {
                return null
            }


            return file
        } else {
            return null
        }
    }

    /**
     * Builds the same five sections as the HTML report, in the same order, as comma-separated
     * text: a line with the section name, a header line, one quoted record per line and a blank
     * line after each section. Text fields pass through csvText, which doubles inner quotes, so a
     * note reading He said "hi" is written as "He said ""hi""". The file goes to a FamilyOrganizer
     * folder under the public Documents directory, and null comes back on empty text or a failed
     * write.
     */
    private fun generateCSVReport(exporter:Exporter):File? {
        val report = StringBuilder()

        if (exporter.calendarCheck) {
            val categorySchedule = dbDataSource.getScheduleBetweenDates(exporter.startDate, exporter.endDate)
            val categoryTitle = String.format("Calendar%s",CSV_LINE_BREAK)
            report.append(categoryTitle)
            val headerText = "Start,End,Event,Members,Notes,Calendar,Location\n"
            report.append(headerText)

            // Member names are built the same way as in the HTML report; a record with no known
            // members shows a dash.
            for (schedule in categorySchedule) {
                val sbMembers = StringBuilder()

                val familyMemberIds = schedule.memberIds.filter { activity.familyMembersMap.containsKey(it) }
                val familyMembers = familyMemberIds.map { activity.familyMembersMap[it] }

                for (member in familyMembers) {
                    if (member != null) {
                        sbMembers.append(member.memberName + ", ")
                    }
                }

                if (sbMembers.isNotEmpty()) {
                    sbMembers.delete(sbMembers.length-2, sbMembers.length)
                }

                // The seven quoted fields are joined with CSV_DELIMITER and the line break is
                // added after them. Dates are quoted but not passed through csvText.
                val textRow = String.format("%s%s",
                        arrayOf(
                                String.format("\"%s\"", DateUtility.dateExportCSV(schedule.startGMT)),
                                String.format("\"%s\"", DateUtility.dateExportCSV(schedule.endGMT)),
                                String.format("\"%s\"", csvText(schedule.scheduleName)),
                                String.format("\"%s\"", csvText(if (sbMembers.isEmpty()) "-" else sbMembers.toString())),
                                String.format("\"%s\"", csvText(if (schedule.notes != "") schedule.notes else "-")),
                                String.format("\"%s\"", "Family Organizer"),
                                String.format("\"%s\"", csvText(if (schedule.location != "") schedule.location else "-"))).joinToString(CSV_DELIMITER),
                        CSV_LINE_BREAK)

                report.append(textRow)
            }

            report.append(String.format("%s", CSV_LINE_BREAK))
        }

        if (exporter.todoCheck) {
            val listTodos = dbDataSource.getTodoBetweenDates(exporter.startDate, exporter.endDate)
            val categoryTitle = String.format("To-do%s", CSV_LINE_BREAK)
            report.append(categoryTitle)

            val headerText = "Due Date,To-do,Members,Notes\n"
            report.append(headerText)

            // Sorted by due time in place, as in the HTML report.
            if (listTodos.size > 0) {
                listTodos.sortBy {
                    it.dueGMT
                }
                for (todo in listTodos) {
                    val sbMembers = StringBuilder()
                    val familyMemberIds = todo.memberIds.filter { activity.familyMembersMap.containsKey(it) }
                    val familyMembers = familyMemberIds.map { activity.familyMembersMap[it] }

                    for (member in familyMembers) {
                        if (member != null) {
                            sbMembers.append(member.memberName + ", ")
                        }
                    }

                    if (sbMembers.isNotEmpty()) {
                        sbMembers.delete(sbMembers.length-2, sbMembers.length )
                    }

                    val textRow = String.format("%s%s",
                            arrayOf(
                                    String.format("\"%s\"", DateUtility.dateExportCSV(todo.dueGMT)),
                                    String.format("\"%s\"", csvText(todo.toDoName)),
                                    String.format("\"%s\"", csvText(if (sbMembers.isEmpty()) "-" else sbMembers.toString())),
                                    String.format("\"%s\"", csvText(if (todo.notes != "") todo.notes else "-"))).joinToString(CSV_DELIMITER),
                            CSV_LINE_BREAK)
                    report.append(textRow)
                }
            }

            report.append(String.format("%s", CSV_LINE_BREAK))
        }

        if (exporter.journalCheck) {
            // As in the HTML report, journals come without attachments, so only their text is
            // written.
            val listJournals = dbDataSource.getJournalsBetweenDatesWithoutAnyAttachments(exporter.startDate, exporter.endDate)
            val categoryTitle = String.format("Journal (Text Only)%s", CSV_LINE_BREAK)
            report.append(categoryTitle)
            val headerText = "Date,Journal\n"
            report.append(headerText)
            for (journal in listJournals) {
                val textRow = String.format("%s%s",
                        arrayOf(
                                String.format("\"%s\"", DateUtility.dateExportCSV(journal.dateGMT)),
                                String.format("\"%s\"", csvText(journal.journalContent))).joinToString(CSV_DELIMITER),
                        CSV_LINE_BREAK)
                report.append(textRow)
            }

            report.append(String.format("%s", CSV_LINE_BREAK))
        }

        if (exporter.stickyCheck) {
            val listStickyNotes = dbDataSource.getStickysBetweenDates(exporter.startDate, exporter.endDate)
            listStickyNotes.sortBy { it.dateGMT }

            val categoryTitle = String.format("Sticky Notes%s", CSV_LINE_BREAK)
            report.append(categoryTitle)
            val headerText = "Date,Sticky Note\n"
            report.append(headerText)
            for (sticky in listStickyNotes) {
                // Sticky dates are formatted with digitDate, whereas the other CSV sections use
                // dateExportCSV.
                val textRow = String.format("%s%s",
                        arrayOf(
                                String.format("\"%s\"", DateUtility.digitDate(sticky.dateGMT)),
                                String.format("\"%s\"", csvText(sticky.note))).joinToString(CSV_DELIMITER),
                        CSV_LINE_BREAK)
                report.append(textRow)
            }

            report.append(String.format("%s", CSV_LINE_BREAK))
        }

        if (exporter.walletCheck) {
            val listWalletEntries = dbDataSource.getWalletBetween(exporter.startDate, exporter.endDate)
            val mapWalletCategories = dbDataSource.walletCategoriesAsMap
            val mapTagTokens = dbDataSource.allTagTokensMapById

            val categoryTitle = String.format("Wallet%s", CSV_LINE_BREAK)
            report.append(categoryTitle)
            val headerText = "Date,Amount,Category,Member,Tags,Notes\n"
            report.append(headerText)

            for (wallet in listWalletEntries) {
                val sbMembers = StringBuilder()
                val familyMemberIds = wallet.memberIds.filter { activity.familyMembersMap.containsKey(it) }
                val familyMembers = familyMemberIds.map { activity.familyMembersMap[it] }

                for (member in familyMembers) {
                    if (member != null) {
                        sbMembers.append(member.memberName + ", ")
                    }
                }

                if (sbMembers.isNotEmpty()) {
                    sbMembers.delete(sbMembers.length-2, sbMembers.length )
                }

                val sbTags = StringBuilder()
                val walletTagTokenIds = wallet.tags.filter { mapTagTokens.containsKey(it) }
                val tagTokens = walletTagTokenIds.map { mapTagTokens.get(it) }

                for (tagToken in tagTokens) {
                    sbTags.append(StringBuilder().append(tagToken?.tagName).append(", ").toString())
                }

                if (sbTags.isNotEmpty()) {
                    sbTags.delete(sbTags.length-2, sbTags.length)
                }

                val category = if (mapWalletCategories.containsKey(wallet.category)) mapWalletCategories[wallet.category]?.categoryName!! else ""
                // The amount uses the same rounding and symbol rule as the HTML report and is
                // quoted without passing through csvText.
                val amount = (if (wallet.isExpense) SLUtils.getCurrentNegativeCurrencySymbol() else SLUtils.currentCurrencySymbol) + BigDecimal(wallet.amount.toDouble()).setScale(2, RoundingMode.HALF_UP).toPlainString()

                val textRow = String.format("%s%s",
                        arrayOf(
                                String.format("\"%s\"", DateUtility.dateExportCSV(wallet.dateGMT)),
                                String.format("\"%s\"", amount),
                                String.format("\"%s\"", csvText(if (category == "") "-" else category)),
                                String.format("\"%s\"", csvText(if (sbMembers.isEmpty()) "-" else sbMembers.toString())),
                                String.format("\"%s\"", csvText(if (sbTags.isEmpty()) "-" else sbTags.toString())),
                                String.format("\"%s\"", csvText(if (wallet.notes != "") wallet.notes else "-"))).joinToString(CSV_DELIMITER),
                        CSV_LINE_BREAK)

                report.append(textRow)
            }

            report.append(String.format("%s", CSV_LINE_BREAK))
        }

        if (report.isNotEmpty()) {
            // Unlike the HTML report, the CSV file goes to the shared Documents directory rather
            // than the app-specific one.
            val root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString()
            val myDir = File("$root/FamilyOrganizer")

            if (!myDir.exists()) {
                myDir.mkdirs()
            }

            // As for HTML, the millisecond timestamp gives each export its own name, and a
            // same-named file is removed first.
            val currentFilename = "fo_export_${System.currentTimeMillis()}.csv"

            val file = File(myDir, currentFilename)

            if (file.exists()) {
                file.delete()
            }

            // Any exception or error while opening or writing the file returns null, so no email
            // is started.
            try {

                val fos = FileOutputStream(file)
                val printStream = PrintStream(fos)
                printStream.print(report.toString())
                printStream.close()
                fos.flush()
                fos.close()
                // PrintStream keeps write errors to itself; a full disk only shows here.
                if (printStream.checkError()) {
                    return null
                }
            } catch (e: Throwable) {
                return null
            }


            return file
        } else {
            return null
        }
    }

    /**
     * Copies the current view state into a new Exporter: the format ordinal and both Dates come
     * from the view tags, and the five flags from the switches. The export click calls it on the
     * UI thread before the job leaves that thread, so the background work never touches the views.
     */
    private fun generateExporterFromUIComponents():Exporter {
        val exporter = Exporter()

        exporter.exportType = activity.getExportTypeEditTextTag()
        exporter.startDate = activity.getStartDateEditTextTag()
        exporter.endDate = activity.getEndDateEditTextTag()

        exporter.calendarCheck = activity.getIsCheckedForCalendarSwitch()
        exporter.todoCheck = activity.getIsCheckedForTodoSwitch()
        exporter.stickyCheck = activity.getIsCheckedForStickyNotesSwitch()
        exporter.journalCheck = activity.getIsCheckedForJournalSwitch()
        exporter.walletCheck = activity.getIsCheckedForWalletSwitch()

        return exporter
    }

    /**
     * True when any of the five switches is on; otherwise the export click shows the activity's
     * error instead of exporting.
     */
    private fun atLeastOneCategory():Boolean {
        return activity.getIsCheckedForCalendarSwitch() ||
                activity.getIsCheckedForTodoSwitch() ||
                activity.getIsCheckedForStickyNotesSwitch() ||
                activity.getIsCheckedForJournalSwitch() ||
                activity.getIsCheckedForWalletSwitch()
    }

    /**
     * Converts any value with toString, so null becomes the text null, then escapes HTML special
     * characters such as <, > and & through TextUtils.htmlEncode.
     */
    private fun htmlText(value: Any?): String {
        return TextUtils.htmlEncode(value.toString())
    }

    /**
     * Doubles double quotes so that a value stays inside its quoted CSV field.
     */
    private fun csvText(value: Any?): String {
        // As in htmlText, a null value turns into the text null; only quotes change, so line
        // breaks inside a value stay inside the quoted field.
        return value.toString().replace("\"", "\"\"")
    }

    /**
     * Email subject, using the same digitDateExportHTML format as the HTML rows: from-text, start
     * date, to-text and end date separated by single spaces.
     */
    private fun getEmailTitle(exporter: Exporter):String{
        return REPORT_TITLE_FROM + " " + DateUtility.digitDateExportHTML(exporter.startDate) + " " + REPORT_TITLE_TO + " " + DateUtility.digitDateExportHTML(exporter.endDate)
    }
}
