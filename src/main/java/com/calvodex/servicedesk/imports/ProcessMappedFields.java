/*
 * Maps a field name to its header through the mappings, then the header to its column index, and
 * returns that cell trimmed. parseDate turns date cells into epoch milliseconds.
 */
package com.calvodex.servicedesk.imports;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the cells of one imported row through the field-to-column mappings of an import.
 */
public class ProcessMappedFields {
    private static final Logger LOGGER = Logger.getLogger(ProcessMappedFields.class.getName());
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy HH:mm", "dd/MM/yyyy"};

    private ProcessMappedFields() {
    }

    /** Cell of the row under the column the field is mapped to; null when unmapped or absent. */
    public static String getMappedCellValue(String fieldName, Properties mappings, Vector headers, Vector rowData) {
        String header = mappings.getProperty(fieldName);
        if (header == null) {
            return null;
        }
        // The header match is exact, by equals; a header listed twice resolves to its first
        // column.
        int index = headers.indexOf(header);
        if (index < 0 || index >= rowData.size() || rowData.get(index) == null) {
            return null;
        }
        return rowData.get(index).toString().trim();
    }

    /** Milliseconds of a cell holding either a number of milliseconds or a date in a known format. */
    public static Long parseDate(String cellValue) {
        // Nine or more digits are read as milliseconds, so "123456789" gives 123456789. Shorter
        // digit strings go on to the formats.
        if (cellValue.matches("\\d{9,}")) {
            return Long.valueOf(cellValue);
        }
        // Formats are tried in order, longest first, because parse accepts a matching prefix:
        // yyyy-MM-dd tried first would read a cell with a time and drop the time. Non-lenient
        // parsing rejects out-of-range parts such as month 13.
        for (String format : DATE_FORMATS) {
            try {
                SimpleDateFormat parser = new SimpleDateFormat(format);
                parser.setLenient(false);
                return parser.parse(cellValue).getTime();
            } catch (ParseException e) {
                LOGGER.log(Level.FINEST, "{0} is not in format {1}", new Object[]{cellValue, format});
            }
        }
        throw new IllegalArgumentException("Unreadable date " + cellValue);
    }
}
