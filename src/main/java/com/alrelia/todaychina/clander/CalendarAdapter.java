/*
 * Builds the whole month grid once, in the constructor. It works out the shown month, the weekday
 * of its first day and its length, then fills three parallel arrays of 42 cells with day labels, a
 * flag for whether the cell falls in that month and a flag for whether it has imagery. getView
 * only reads those arrays and picks the colours. Callers map taps back to days through
 * getDateByClickItem and the start and end positions.
 */
package com.alrelia.todaychina.clander;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alrelia.todaychina.R;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * A month as 6 weeks of 7 days from Sunday. Each cell is "<day>.<mark>"; days of the shown month
 * with imagery (times, epoch ms) are marked. Start and end positions count a 7-cell week-day row
 * before the grid, so day 1 is at getStartPositon() - 7.
 */
public class CalendarAdapter extends BaseAdapter {
	/**
	 * Six rows of seven cells always hold a month, because no month spans more than six weeks.
	 */
	private static final int CELLS = 42;
	private final Context context;
	private final Resources res;
	private final String[] dayNumber = new String[CELLS];
	private final boolean[] inMonth = new boolean[CELLS];
	private final boolean[] hasData = new boolean[CELLS];
	/**
	 * dayOfWeek runs from 0 for Sunday to 6 for Saturday, and it is also the number of cells taken
	 * by the previous month.
	 */
	private int showYear, showMonth, dayOfWeek, daysOfMonth;
	/**
	 * A value of -1 means that no cell is today or selected.
	 */
	private int todayPosition = -1, selection = -1;

	public CalendarAdapter(Context context, Resources res, int year_c, int month_c, int day_c) {
		this(context, res, 0, 0, year_c, month_c, day_c, null);
	}

	public CalendarAdapter(Context context, Resources res, int year_c, int month_c, int day_c, long[] times) {
		this(context, res, 0, 0, year_c, month_c, day_c, times);
	}

	/** Shows the month jumpMonth months (and jumpYear years) away from year_c-month_c. */
	public CalendarAdapter(Context context, Resources res, long jumpMonth, long jumpYear, int year_c, int month_c,
			int day_c, long[] times) {
		this.context = context;
		this.res = res;
		// The year and month are counted as one number of months so that jumps carry across years.
		// For 2020-01 with jumpMonth -1: 2020*12 + 0 - 1 = 24239. floorDiv then gives 2019 and
		// floorMod gives 11, so the month is 12. floorDiv and floorMod keep negative jumps
		// correct, where plain division would round toward zero.
		long months = year_c * 12L + (month_c - 1) + jumpMonth + jumpYear * 12;
		showYear = (int) Math.floorDiv(months, 12);
		showMonth = (int) Math.floorMod(months, 12) + 1;
		Calendar cal = Calendar.getInstance();
		// clear() drops the current time fields, so only the year, month and day 1 set next take
		// part.
		cal.clear();
		cal.set(showYear, showMonth - 1, 1);
		// Calendar numbers the days from 1 for Sunday to 7, so subtracting 1 gives the count of
		// leading cells.
		dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;
		daysOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Steps back one month, rolling into the previous December for January, to learn how many
		// days that month has for the leading cells.
		cal.add(Calendar.MONTH, -1);
		int daysOfLastMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		Set<Integer> dataDays = new HashSet<Integer>();
		if (times != null) {
			Calendar t = Calendar.getInstance();
			// Each time is read in the default time zone. Only times in the shown year and month
			// count, and several times on one day collapse into a single entry in the set.
			for (long time : times) {
				t.setTimeInMillis(time);
				if (t.get(Calendar.YEAR) == showYear && t.get(Calendar.MONTH) == showMonth - 1) {
					dataDays.add(t.get(Calendar.DAY_OF_MONTH));
				}
			}
		}
		for (int i = 0; i < CELLS; i++) {
			// For a month that starts on a Wednesday (dayOfWeek 3), cell 0 gives day -2 and is
			// labelled 30 + (-2) = 28 after a 30-day month, and cell 3 is day 1.
			int day = i - dayOfWeek + 1;
			if (day < 1) {
				dayNumber[i] = (daysOfLastMonth + day) + ".";
			} else if (day > daysOfMonth) {
				// Trailing cells count 1, 2, … into the next month.
				dayNumber[i] = (day - daysOfMonth) + ".";
			} else {
				inMonth[i] = true;
				hasData[i] = dataDays.contains(day);
				// The mark follows the dot, and cells outside the month always get an empty mark
				// and no data flag.
				dayNumber[i] = day + "." + (hasData[i] ? "有影像" : "");
				// Today is marked only when the shown month is the one that was passed in, so
				// after a jump there is no today cell.
				if (showYear == year_c && showMonth == month_c && day == day_c) todayPosition = i;
			}
		}
	}

	@Override
	public int getCount() {
		return CELLS;
	}

	@Override
	public Object getItem(int position) {
		return dayNumber[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.calendar_item, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(R.id.tvtext);
		// Only the part before the dot is shown: "5.<mark>" splits to "5".
		text.setText(dayNumber[position].split("\\.")[0]);
		int background = R.color.calendar_background_black;
		int font = inMonth[position] ? R.color.calendar_font_white : R.color.calendar_font_no_moth;
		if (hasData[position]) {
			background = R.color.calendar_background_have_data;
			font = R.color.calendar_font_have_data;
		}
		// Later rules win: today's colour replaces the imagery background, and the selection
		// replaces both.
		if (position == todayPosition) background = R.color.calendar_background_tody;
		if (position == selection) background = R.color.calendar_background_white;
		text.setTextColor(res.getColor(font));
		convertView.setBackgroundColor(res.getColor(background));
		return convertView;
	}

	public String getShowYear() {
		return String.valueOf(showYear);
	}

	public String getShowMonth() {
		return String.valueOf(showMonth);
	}

	/**
	 * The new selection shows only on the next getView, so the grid has to be refreshed after this
	 * call.
	 */
	public void setSeclection(int position) {
		selection = position;
	}

	public int getStartPositon() {
		return dayOfWeek + 7;
	}

	public int getEndPosition() {
		// When the month starts on a Wednesday (dayOfWeek 3) and has 31 days, the start is 3 + 7 =
		// 10 and the end is 3 + 31 + 7 - 1 = 40.
		return dayOfWeek + daysOfMonth + 7 - 1;
	}

	/**
	 * Takes an index into the 42 cells, without the week-day row offset, and returns the raw
	 * "<day>.<mark>" label.
	 */
	public String getDateByClickItem(int position) {
		return dayNumber[position];
	}
}
