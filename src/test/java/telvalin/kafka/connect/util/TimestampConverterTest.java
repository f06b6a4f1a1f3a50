package telvalin.kafka.connect.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.debezium.spi.converter.CustomConverter;
import io.debezium.spi.converter.RelationalColumn;

import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.Properties;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.junit.jupiter.api.Test;

/**
 * Drives the converter as its host does: configure, converterFor with a column, then the registered Converter.
 */
class TimestampConverterTest {

	/**
	 * Set by the registration callback in register, and left null when no converter is registered,
	 * so tests can check that case.
	 */
	private SchemaBuilder schema;
	private CustomConverter.Converter converter;

	/**
	 * Configures a new converter with the given settings (key, value, ...) and registers it for a column of the given
	 * type, keeping the schema and Converter it registers, if any.
	 */
	private CustomConverter.Converter register(String typeName, String... settings) {
		Properties props = new Properties();
		// Settings come in key/value pairs, so an odd count would index past the end of the array.
		for (int i = 0; i < settings.length; i += 2) {
			props.setProperty(settings[i], settings[i + 1]);
		}
		TimestampConverter timestampConverter = new TimestampConverter();
		timestampConverter.configure(props);
		// The proxy answers typeName() with the given type and every other method call with
		// "created_at".
		RelationalColumn column = (RelationalColumn) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { RelationalColumn.class },
				(proxy, method, args) -> method.getName().equals("typeName") ? typeName : "created_at");
		// Cleared before each registration so a type that registers nothing leaves null instead of
		// the previous call's schema and Converter.
		schema = null;
		converter = null;
		timestampConverter.converterFor(column, (registeredSchema, registeredConverter) -> {
			schema = registeredSchema;
			converter = registeredConverter;
		});
		return converter;
	}

	/**
	 * Shortcut for DATETIME columns, the type most tests need.
	 */
	private Object convert(Object value, String... settings) {
		return register("DATETIME", settings).convert(value);
	}

	@Test
	void registersOptionalStringForDatetimeTypesOnly() {
		// Each type appears in both cases to show that type matching ignores case.
		for (String typeName : new String[] { "DATE", "TIMESTAMP", "DATETIME", "BIGINT", "date", "timestamp", "datetime", "bigint" }) {
			assertNotNull(register(typeName), typeName);
			assertEquals(Schema.Type.STRING, schema.type(), typeName);
			assertTrue(schema.isOptional(), typeName);
		}
		for (String typeName : new String[] { "VARCHAR", "INT" }) {
			assertNull(register(typeName), typeName);
			assertNull(schema, typeName);
		}
	}

	@Test
	void convertsEpochMillisWithinBounds() {
		CustomConverter.Converter bigint = register("BIGINT");
		// 1705314030123 ms after the epoch is 2024-01-15T10:20:30.123Z, printed with millisecond
		// precision and a Z suffix.
		assertEquals("2024-01-15T10:20:30.123Z", bigint.convert(1705314030123L));
		assertEquals("1970-01-01T00:00:00.000Z", bigint.convert(0L));
		// 4102444800000 is 2100-01-01T00:00:00Z and is still accepted, while one millisecond more,
		// like -1, gives null, so both bounds are inclusive.
		assertEquals("2100-01-01T00:00:00.000Z", bigint.convert(4102444800000L));
		assertNull(bigint.convert(-1L));
		assertNull(bigint.convert(4102444800001L));
	}

	@Test
	void convertsNumericText() {
		assertEquals("2024-01-15T10:20:30.123Z", convert("1705314030123"));
	}

	@Test
	void convertsDatesToMidnight() {
		CustomConverter.Converter date = register("DATE");
		assertEquals("2024-01-15T00:00:00.000Z", date.convert("2024-01-15"));
		assertEquals("2024-01-15T00:00:00.000Z", date.convert(LocalDate.of(2024, 1, 15)));
	}

	@Test
	void appliesFormatSettings() {
		// format.datetime sets the output pattern, whereas format.date in the next line sets how
		// input is read.
		assertEquals("2024-01-15 10:20:30", convert(1705314030123L, "format.datetime", "yyyy-MM-dd HH:mm:ss"));
		assertEquals("2024-01-15T00:00:00.000Z", convert("15/01/2024", "format.date", "dd/MM/yyyy"));
		// The pattern's unterminated quote makes conversion give null rather than throw.
		assertNull(convert(1705314030123L, "format.datetime", "yyyy-MM-dd'T"));
	}

	@Test
	void givesNullForWhatItCannotRead() {
		CustomConverter.Converter datetime = register("DATETIME");
		for (String value : new String[] { null, "", "   ", "not a date" }) {
			assertNull(datetime.convert(value), String.valueOf(value));
		}
	}

	@Test
	void keepsTimeOfDayOfHostValues() {
		CustomConverter.Converter datetime = register("DATETIME");
		// The expected strings keep each value's wall-clock time as written, marked Z, with whole
		// seconds padded to .000.
		assertEquals("2024-01-15T10:20:30.123Z", datetime.convert(Timestamp.valueOf("2024-01-15 10:20:30.123")));
		assertEquals("2024-01-15T10:20:00.000Z", datetime.convert(Timestamp.valueOf("2024-01-15 10:20:00")));
		assertEquals("2024-01-15T10:20:30.123Z", datetime.convert(LocalDateTime.of(2024, 1, 15, 10, 20, 30, 123_000_000)));
		assertEquals("2024-01-15T10:20:00.000Z", datetime.convert(LocalDateTime.of(2024, 1, 15, 10, 20)));
		assertEquals("2024-01-15T10:20:30.000Z", datetime.convert(ZonedDateTime.parse("2024-01-15T10:20:30Z")));
		assertEquals("2024-01-15T10:20:00.000Z", datetime.convert(ZonedDateTime.parse("2024-01-15T10:20Z")));
	}

	@Test
	void readsFallbackLayouts() {
		CustomConverter.Converter datetime = register("DATETIME");
		assertEquals("2024-01-15T10:20:30.000Z", datetime.convert("15.01.2024 10:20:30"));
		assertEquals("2024-01-15T00:00:00.000Z", datetime.convert("15-JAN-2024"));
		assertEquals("2024-01-15T10:20:30.000Z", datetime.convert("15-Jan-2024 10:20:30"));
		assertEquals("2024-01-05T08:05:09.000Z", datetime.convert("2024-1-5 8:05:09"));
		// A time with no date is not read as today and gives null.
		assertNull(datetime.convert("10:20:30"));
		// The default date layout is still read when format.date names a different one.
		assertEquals("2024-01-15T00:00:00.000Z", convert("2024-01-15", "format.date", "dd/MM/yyyy"));
	}
}
