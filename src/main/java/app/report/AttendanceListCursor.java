/*
 * Presents a list of PublisherDatabase.ChartData as a read-only Cursor with thirteen integer
 * columns, so chart rows can be read through the standard Cursor API. The constructor fixes the
 * column names. getInt, getLong and getString map each column index to the date or to a midweek or
 * weekend meeting value of the row at the current position. isNull flags the four average columns
 * when their average is absent, and those getters check it first, returning 0 or null instead.
 */
package app.report;

import android.database.CharArrayBuffer;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class AttendanceListCursor extends app.cursor.ListCursor
{
	/**
	 * The same list handed to the parent cursor; every getter reads the element at the current
	 * position.
	 */
	public List<PublisherDatabase.ChartData> reports = null;

	public AttendanceListCursor(List<PublisherDatabase.ChartData> list) 
	{
		super(list);
		this.reports = list;
		// Order matters: columns 3 to 7 are MidWeek values from midweekMeetings, and columns 8 to 12
		// are WeekEnd values from weekendMeetings. For example, "Meetings".concat("MidWeek") gives
		// "MeetingsMidWeek".
		columnNames = new ArrayList<String>();
		columnNames.add("_id");
		columnNames.add("Year");
		columnNames.add("Month");
		columnNames.add("Meetings".concat("MidWeek"));
		columnNames.add("Attendance".concat("MidWeek"));
		columnNames.add("Average".concat("MidWeek"));
		columnNames.add("Attendance2".concat("MidWeek"));
		columnNames.add("Average2".concat("MidWeek"));
		columnNames.add("Meetings".concat("WeekEnd"));
		columnNames.add("Attendance".concat("WeekEnd"));
		columnNames.add("Average".concat("WeekEnd"));
		columnNames.add("Attendance2".concat("WeekEnd"));
		columnNames.add("Average2".concat("WeekEnd"));
	}
	
	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) 
	{ }

	@Override
	public byte[] getBlob(int columnIndex) 
	{ 
		return new byte[0]; 
	}

	@Override
	public double getDouble(int columnIndex) 
	{
		if ( isNull(columnIndex) ) return 0;
		return 0;
	}

	@Override
	public float getFloat(int columnIndex) 
	{
		if ( isNull(columnIndex) ) return 0;
		return 0;
	}

	@Override
	public int getInt(int columnIndex) 
	{
		// Checked before the switch because the average getters can return null, and returning
		// null through an int result would throw on unboxing.
		if ( isNull(columnIndex) ) return 0;
		
		switch (columnIndex) 
		{
		case 0: // ID
			return reports.get(position).date.month;
		case 1:
			return reports.get(position).date.year;
		case 2:
			return reports.get(position).date.month;
		case 3:
			return reports.get(position).midweekMeetings.count;
		case 4:
			return reports.get(position).midweekMeetings.sumFirst();
		case 5:
			return reports.get(position).midweekMeetings.averageFirst();
		case 6:
			return reports.get(position).midweekMeetings.sumSecond();
		case 7:
			return reports.get(position).midweekMeetings.averageSecond();
		case 8: // WEEKEND
			return reports.get(position).weekendMeetings.count;
		case 9:
			return reports.get(position).weekendMeetings.sumFirst();
		case 10:
			return reports.get(position).weekendMeetings.averageFirst();
		case 11:
			return reports.get(position).weekendMeetings.sumSecond();
		case 12:
			return reports.get(position).weekendMeetings.averageSecond();
		}
		return 0;
	}

	@Override
	public long getLong(int columnIndex)
	{
		// Uses the same column mapping as getInt, widened to long; columns 0 and 2 share one
		// branch and both return the month.
		if ( isNull(columnIndex) ) return 0;

		switch (columnIndex) 
		{
		case 0: // ID
		case 2:
			return reports.get(position).date.month;
		case 1:
			return reports.get(position).date.year;
		case 3:
			return reports.get(position).midweekMeetings.count;
		case 4:
			return reports.get(position).midweekMeetings.sumFirst();
		case 5:
			return reports.get(position).midweekMeetings.averageFirst();
		case 6:
			return reports.get(position).midweekMeetings.sumSecond();
		case 7:
			return reports.get(position).midweekMeetings.averageSecond();
		case 8: // WEEKEND
			return reports.get(position).weekendMeetings.count;
		case 9:
			return reports.get(position).weekendMeetings.sumFirst();
		case 10:
			return reports.get(position).weekendMeetings.averageFirst();
		case 11:
			return reports.get(position).weekendMeetings.sumSecond();
		case 12:
			return reports.get(position).weekendMeetings.averageSecond();
		} 
		return 0;
	}

	@Override
	public short getShort(int columnIndex)
	{
		return 0;
	}

	@Override
	public String getString(int columnIndex)
	{
		// For a missing average this returns null rather than text, which matches what isNull
		// reports for that column.
		if ( isNull(columnIndex) ) return null; 
		
		// Values become decimal text, so a midweek count of 4 in column 3 reads as "4".
		switch (columnIndex) 
		{
		case 0: // ID
			return String.valueOf(reports.get(position).date.month);
		case 1:
			return String.valueOf(reports.get(position).date.year);
		case 2:
			return String.valueOf(reports.get(position).date.month);
		case 3:
			return String.valueOf(reports.get(position).midweekMeetings.count);
		case 4:
			return String.valueOf(reports.get(position).midweekMeetings.sumFirst());
		case 5:
			return String.valueOf(reports.get(position).midweekMeetings.averageFirst());
		case 6:
			return String.valueOf(reports.get(position).midweekMeetings.sumSecond());
		case 7:
			return String.valueOf(reports.get(position).midweekMeetings.averageSecond());
		case 8: // WEEKEND
			return String.valueOf(reports.get(position).weekendMeetings.count);
		case 9:
			return String.valueOf(reports.get(position).weekendMeetings.sumFirst());
		case 10:
			return String.valueOf(reports.get(position).weekendMeetings.averageFirst());
		case 11:
			return String.valueOf(reports.get(position).weekendMeetings.sumSecond());
		case 12:
			return String.valueOf(reports.get(position).weekendMeetings.averageSecond());
		}
		return null;
	}

	@Override
	public int getType(int columnIndex) 
	{
		// Every one of the thirteen defined columns reports FIELD_TYPE_INTEGER, including the
		// averages that isNull can flag; any other index reports FIELD_TYPE_NULL.
		switch (columnIndex) 
		{
		case 0: // ID
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8: // WEEKEND
		case 9:
		case 10:
		case 11:
		case 12:
			return Cursor.FIELD_TYPE_INTEGER;
		}
		return Cursor.FIELD_TYPE_NULL;
	}

	@Override
	public boolean isNull(int columnIndex) 
	{
		// Only the average columns 5, 7, 10 and 12 can be null; every other index, including one
		// out of range, reports non-null.
		switch (columnIndex) 
		{
		case 5:
			return (reports.get(position).midweekMeetings.averageFirst() == null);
		case 7:
			return (reports.get(position).midweekMeetings.averageSecond() == null);
		case 10:
			return (reports.get(position).weekendMeetings.averageFirst() == null);
		case 12:
			return (reports.get(position).weekendMeetings.averageSecond() == null);
		}
		return false;
	}

}
