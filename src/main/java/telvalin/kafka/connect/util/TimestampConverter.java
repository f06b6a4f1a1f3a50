package telvalin.kafka.connect.util;

import io.debezium.spi.converter.CustomConverter;
import io.debezium.spi.converter.RelationalColumn;

import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.connect.data.SchemaBuilder;

/**
 * A Debezium custom converter that transforms various datetime formats into a standardized datetime string format.
 * <p>
 * This converter supports:
 * <ul>
 *   <li>Date fields (DATE type)</li>
 *   <li>Timestamp fields (TIMESTAMP, DATETIME types)</li>
 *   <li>Epoch timestamps (BIGINT type)</li>
 * </ul>
 * <p>
 * Features:
 * <ul>
 *   <li>Automatically detects and converts various date/time formats</li>
 *   <li>Supports epoch timestamps in milliseconds</li>
 *   <li>Handles date-only fields by setting time to midnight</li>
 *   <li>Gracefully handles invalid or blank timestamps</li>
 * </ul>
 * <p>
 * Configuration options:
 * <ul>
 *   <li>format.datetime: Output format for datetime fields (default: ISO 8601)</li>
 *   <li>format.date: Format used to parse date strings (default: yyyy-MM-dd)</li>
 *   <li>format.time: Format for time fields (default: HH:mm:ss.SSS)</li>
 * </ul>
 */
public class TimestampConverter implements CustomConverter<SchemaBuilder, RelationalColumn> {

	// Format strings for different datetime types (configurable)
	private String strDatetimeFormat;      // Output format for datetime fields
	private String strDateFormat;          // Format for parsing date strings
	private String strTimeFormat;          // Format for time fields
	private boolean debug = true;          // Debug flag, always true
	
	/**
	 * SQL column types that this converter can handle.
	 * Matches various timestamp and date types from different databases.
	 */
	private static final List<String> SUPPORTED_DATA_TYPES = Arrays.asList(
		"DATE",         // SQL date type
		"TIMESTAMP",    // SQL datetime type
		"DATETIME",     // MySQL datetime type
		"BIGINT"        // Epoch timestamps (typically in milliseconds)
	);
	
	/**
	 * Regular expression pattern to match various date/time formats.
	 * <p>
	 * Matches the following formats:
	 * <ul>
	 *   <li>YYYY-MM-DD[THH:MM:SS[.sss]]</li>
	 *   <li>DD.MM.YYYY[THH:MM:SS[.sss]]</li>
	 *   <li>DD-MMM-YYYY[THH:MM:SS[.sss]]</li>
	 *   <li>HH:MM:SS[.sss]</li>
	 * </ul>
	 */
	private static final Pattern DATETIME_PATTERN = Pattern.compile(
		"(?<datetime>(?<date>(?:(?<year>\\d{4})-(?<month>\\d{1,2})-(?<day>\\d{1,2}))|(?:(?<day2>\\d{1,2})\\.(?<month2>\\d{1,2})\\.(?<year2>\\d{4}))|(?:(?<day3>\\d{1,2})-(?<month3>\\w{3})-(?<year3>\\d{4})))?(?:\\s?T?(?<time>(?<hour>\\d{1,2}):(?<minute>\\d{1,2})(?::(?<second>\\d{1,2}))?\\.?(?<milli>\\d{0,7})?)?))"
	);
	
	/**
	 * Configures the converter with the provided properties.
	 *
	 * @param props Configuration properties containing format settings
	 */
	@Override
	public void configure(Properties props) {
		// Force initialization message
		System.err.println("\n==========================================");
		System.err.println("TIMESTAMP CONVERTER INITIALIZING");
		System.err.println("==========================================");

		// Set formats with defaults if not specified
		strDatetimeFormat = props.getProperty("format.datetime", "yyyy-MM-dd'T'HH:mm:ss.SSSX");
		// This pattern is tried before the regex fallback and is parsed in UTC.
		strDateFormat = props.getProperty("format.date", "yyyy-MM-dd");
		strTimeFormat = props.getProperty("format.time", "HH:mm:ss.SSS");
		debug = true;  // Always true

		// Log converter configuration
		System.err.println("CONFIGURATION:");
		System.err.println("datetime format: " + strDatetimeFormat);
		System.err.println("date format: " + strDateFormat);
		System.err.println("time format: " + strTimeFormat);
		System.err.println("debug: " + debug);
		System.err.println("==========================================\n");
	}
	
	/**
	 * Called for each column in Debezium events to determine if it should be converted.
	 * <p>
	 * This method:
	 * <ol>
	 *   <li>Identifies supported column types (DATE, TIMESTAMP, etc.)</li>
	 *   <li>Registers a converter function for those columns</li>
	 *   <li>Skips unsupported column types</li>
	 * </ol>
	 *
	 * @param column The column metadata from the database
	 * @param registration Used to register the conversion function
	 */
	@Override
	public void converterFor(RelationalColumn column, ConverterRegistration<SchemaBuilder> registration) {
		// The type match below compares column.typeName() against the list, ignoring case. Every
		// BIGINT column is therefore registered and its values treated as epoch millis.
		System.err.println("\n==========================================");
		System.err.println("REGISTERING CONVERTER FOR COLUMN: " + column.name());
		System.err.println("Column type: " + column.typeName());
		System.err.println("==========================================\n");
		
		// Check if this column type is supported for datetime conversion
		if (SUPPORTED_DATA_TYPES.stream().anyMatch(t -> t.equalsIgnoreCase(column.typeName()))) {
			// Register a conversion function for this column
			registration.register(SchemaBuilder.string().optional(), new Converter() {
				/**
				 * Converts a database value to a standardized datetime string.
				 * <p>
				 * Conversion process:
				 * <ol>
				 *   <li>Handles null values</li>
				 *   <li>If Number: treats as millis since epoch</li>
				 *   <li>If String: tries to parse as number, then as date string</li>
				 *   <li>Formats result using configured datetime format</li>
				 * </ol>
				 *
				 * @param value The raw value from the database
				 * @return Formatted datetime string or null if invalid
				 */
				@Override
				public Object convert(Object value) {
					// First log raw input
					System.err.println("\n==========================================");
					// This logging runs once per converted value, not once per column.
					System.err.println("CONVERTING VALUE FOR COLUMN: " + column.name());
					System.err.println("------------------------------------------");
					System.err.println("INPUT:");
					System.err.println("  Field: " + column.name());
					System.err.println("  Value: " + value);
					System.err.println("  Type: " + (value != null ? value.getClass().getName() : "null"));
					System.err.println("------------------------------------------");
					
					// Handle null values
					if (value == null) {
						System.err.println("OUTPUT: null (input was null)");
						System.err.println("==========================================\n");
						return null;
					}
					
					// A boxed Long is used so that a null from parseDateString can signal failure.
					Long millis;  // Will hold the millis since epoch value
					
					// Handle numeric values as millis since epoch
					if (value instanceof Number) {
						// longValue drops any fractional part of the number.
						millis = ((Number) value).longValue();
						System.err.println("PROCESSING: [" + column.name() + "] Converted Number to millis: " + millis);
						
						// Validate numeric timestamp
						long minTimestamp = 0L;
						long maxTimestamp = 4102444800000L;  // 2100-01-01
						
						// Both bounds are inclusive. -1 returns null, while 4102444800000 is
						// accepted and formats as 2100-01-01T00:00:00.000Z.
						if (millis < minTimestamp || millis > maxTimestamp) {
							System.err.println("ERROR: [" + column.name() + "] Number is outside valid timestamp range: " + millis);
							System.err.println("  Expected range: " + minTimestamp + " to " + maxTimestamp);
							System.err.println("  If this is not a timestamp, please use a different converter");
							return null;
						}
						
						// Additional validation of the date components
						try {
							// Components are read in UTC so they agree with the UTC-formatted
							// output.
							Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
							cal.setTimeInMillis(millis);
							
							int year = cal.get(Calendar.YEAR);
							int month = cal.get(Calendar.MONTH) + 1;  // Calendar months are 0-based
							int day = cal.get(Calendar.DAY_OF_MONTH);
							
							// Any value rejected here yields null, which the optional string
							// schema allows.
							if (year < 1970 || year > 2100 || month < 1 || month > 12 || day < 1 || day > 31) {
								System.err.println("ERROR: [" + column.name() + "] Number produces invalid date components:");
								System.err.println("  Year: " + year);
								System.err.println("  Month: " + month);
								System.err.println("  Day: " + day);
								System.err.println("  If this is not a timestamp, please use a different converter");
								return null;
							}
							
							System.err.println("PROCESSING: [" + column.name() + "] Validated timestamp components:");
							System.err.println("  Year: " + year);
							System.err.println("  Month: " + month);
							System.err.println("  Day: " + day);
						} catch (Exception e) {
							// Any exception here yields null instead of propagating.
							System.err.println("ERROR: [" + column.name() + "] Failed to validate timestamp components: " + e.getMessage());
							return null;
						}
					} else {
						// Any non-Number value goes through toString, so its text form alone
						// decides the result.
						String strValue = value.toString();
						System.err.println("PROCESSING: [" + column.name() + "] Attempting to parse string value: " + strValue);
						try {
							// Try parsing as epoch millis, otherwise treat as date string
							millis = Long.parseLong(strValue);
							System.err.println("PROCESSING: [" + column.name() + "] Successfully parsed as long number: " + millis);
						} catch (NumberFormatException e) {
							System.err.println("PROCESSING: [" + column.name() + "] Not a number, trying date string parsing");
							millis = parseDateString(strValue, column.name());
						}
					}
					
					// Check if valid millis value was obtained
					if (millis == null) {
						System.err.println("OUTPUT: [" + column.name() + "] null (failed to convert to millis)");
						System.err.println("==========================================\n");
						return null;
					}
					
					// Format millis value to standard datetime string
					try {
						// A new SimpleDateFormat is built for every value because that class is
						// not thread-safe and must not be shared between calls. An invalid
						// format.datetime pattern throws here, which the catch below turns into
						// null for every value.
						java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat(strDatetimeFormat);
						// Output is always rendered in UTC. With the default pattern the trailing
						// X prints "Z" for a zero offset, so millis 0 becomes
						// "1970-01-01T00:00:00.000Z".
						formatter.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
						String result = formatter.format(new java.util.Date(millis));
						
						// Finally log the output
						System.err.println("OUTPUT: [" + column.name() + "] " + result);
						System.err.println("==========================================\n");
						
						return result;
					} catch (Exception ex) {
						System.err.println("ERROR: [" + column.name() + "] Failed to format date: " + ex.getMessage());
						ex.printStackTrace();
						System.err.println("OUTPUT: [" + column.name() + "] null (formatting error)");
						System.err.println("==========================================\n");
						return null;
					}
				}
			});
		} else {
			System.err.println("WARNING: Column type " + column.typeName() + " is not supported");
			System.err.println("==========================================\n");
		}
	}
	
	/**
	 * Helper method to parse various datetime string formats.
	 *
	 * @param input The datetime string to parse
	 * @param fieldName The name of the field being converted (for error reporting)
	 * @return Millis since epoch or null if parsing failed
	 */
	private Long parseDateString(String input, String fieldName) {
		// Empty or blank text reaches this method because Long.parseLong rejects it. It returns
		// null before any parsing is attempted.
		if (input == null || input.isBlank()) {
			System.err.println("ERROR: [" + fieldName + "] Timestamp is blank");
			return null;
		}

		System.err.println("PROCESSING: [" + fieldName + "] Parsing date string: " + input);

		try {
			// Try the configured date format first
			java.text.SimpleDateFormat parser = new java.text.SimpleDateFormat(strDateFormat);
			parser.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
			// The pattern counts only when it reads the whole text, so that "2024-01-15 10:20:30"
			// keeps its time through the regex fallback.
			java.text.ParsePosition position = new java.text.ParsePosition(0);
			java.util.Date date = parser.parse(input, position);
			if (date == null || position.getIndex() < input.length()) {
				throw new java.text.ParseException(input, position.getIndex());
			}
			System.err.println("PROCESSING: [" + fieldName + "] Successfully parsed with SimpleDateFormat");
			return date.getTime();
		} catch (Exception e) {
			// If standard parsing fails, try regex pattern matching
			System.err.println("PROCESSING: [" + fieldName + "] SimpleDateFormat parsing failed, trying regex pattern");
			Matcher matcher = DATETIME_PATTERN.matcher(input);
			
			if (matcher.find()) {
				// Extract components from regex capture groups
				String year = matcher.group("year");
				String month = matcher.group("month");
				String day = matcher.group("day");
				String hour = matcher.group("hour");
				String minute = matcher.group("minute");
				String second = matcher.group("second");
				String milli = matcher.group("milli");
				
				// Build ISO date/time string
				StringBuilder sb = new StringBuilder();
				
				// Instant.parse needs a complete ISO instant with two-digit parts, a time and a zone.
				// Text without a date, or with an unknown month name, throws, and the method returns null.
				try {
					// The DD.MM.YYYY and DD-MMM-YYYY layouts have their own groups; month names are English, in any case
					if (matcher.group("year2") != null) {
						year = matcher.group("year2");
						month = matcher.group("month2");
						day = matcher.group("day2");
					} else if (matcher.group("year3") != null) {
						year = matcher.group("year3");
						month = String.valueOf(new java.time.format.DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("MMM")
							.toFormatter(java.util.Locale.ENGLISH).parse(matcher.group("month3")).get(java.time.temporal.ChronoField.MONTH_OF_YEAR));
						day = matcher.group("day3");
					}
					sb.append(String.format("%s-%02d-%02d", year, Integer.parseInt(month), Integer.parseInt(day)));
					
					// Add time portion if present; a date alone is midnight, and missing seconds are 00
					if (hour != null) {
						sb.append(String.format("T%02d:%02d:%02d", Integer.parseInt(hour), Integer.parseInt(minute), second != null ? Integer.parseInt(second) : 0));
						if (milli != null && !milli.isEmpty()) {
							sb.append(".").append(milli);
						}
					} else {
						sb.append("T00:00:00");
					}
					// The appended "Z" makes Instant.parse read the time as UTC, which matches the
					// output zone.
					sb.append("Z");
					
					// Parse the constructed ISO string and convert to millis
					return Instant.parse(sb.toString()).toEpochMilli();
				} catch (Exception ex) {
					System.err.println("ERROR: [" + fieldName + "] Failed to parse date string '" + sb.toString() + "': " + ex.getMessage());
					return null;
				}
			}
			
			// No pattern match found
			System.err.println("ERROR: [" + fieldName + "] No date pattern match found in: " + input);
			// Null is returned so the field is emitted as null rather than failing the conversion.
			return null;
		}
	}
}
