/*
 * Tests the query file logger end to end: it loads the plugin the same way the host does, creates
 * one shared listener from an empty config, sends it created and completed events, and reads back
 * the newest line of the log file. Each test checks only the last line, so the tests do not depend
 * on their run order. The last test checks the value formatting helper directly.
 */
import au.com.bytecode.opencsv.CSVParser;

import io.trino.spi.ErrorCode;
import io.trino.spi.ErrorType;
import io.trino.spi.Plugin;
import io.trino.spi.eventlistener.ColumnInfo;
import io.trino.spi.eventlistener.EventListener;
import io.trino.spi.eventlistener.EventListenerFactory;
import io.trino.spi.eventlistener.QueryCompletedEvent;
import io.trino.spi.eventlistener.QueryContext;
import io.trino.spi.eventlistener.QueryCreatedEvent;
import io.trino.spi.eventlistener.QueryFailureInfo;
import io.trino.spi.eventlistener.QueryIOMetadata;
import io.trino.spi.eventlistener.QueryMetadata;
import io.trino.spi.eventlistener.QueryStatistics;
import io.trino.spi.eventlistener.TableInfo;
import io.trino.spi.resourcegroups.QueryType;
import io.trino.spi.resourcegroups.ResourceGroupId;
import io.trino.spi.session.ResourceEstimates;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

public class QueryFileLoggerEventListenerTest
{
    static final Instant CREATED = Instant.parse("2026-12-16T10:00:00Z");
    /**
     * A LinkedHashSet keeps the group order fixed, so the logged JSON list always reads analysts,
     * then admins; Set.of would give no fixed order.
     */
    static final QueryContext CONTEXT = new QueryContext("alice", Optional.of("alice@example"),
            new LinkedHashSet<>(List.of("analysts", "admins")), Optional.empty(), Optional.of("127.0.0.1"),
            Optional.empty(), Optional.empty(), Set.of(), Set.of(), Optional.of("trino-cli"), Optional.empty(),
            Optional.of("tiny"), Optional.of(new ResourceGroupId("global")), Map.of(),
            new ResourceEstimates(Optional.empty(), Optional.empty(), Optional.empty()),
            "localhost", "368", "dev", Optional.of(QueryType.SELECT));
    /**
     * One table with two columns; the test expects its name as a quoted, dot-joined key and its
     * columns as a list of quoted names.
     */
    static final List<TableInfo> TABLES = List.of(new TableInfo("tpch", "tiny", "nation", "alice", List.of(),
            List.of(new ColumnInfo("name", List.of()), new ColumnInfo("regionkey", List.of())), true));

    /**
     * Created once and shared by all tests, so every event appends to the same log file.
     */
    static EventListener listener;

    @BeforeAll
    static void loadAsTrinoDoes()
            throws Exception
    {
        // The log path is relative to the working directory, and clearing it first means old runs
        // leave no lines behind.
        Files.deleteIfExists(Path.of("var/log/query.log"));
        // ServiceLoader returns the first Plugin registered on the test classpath; the test fails
        // here if none is registered.
        Plugin plugin = ServiceLoader.load(Plugin.class).findFirst().orElseThrow();
        EventListenerFactory factory = plugin.getEventListenerFactories().iterator().next();
        assertEquals("query-logger", factory.getName());
        // An empty config map shows the listener needs no properties to write to its default path.
        listener = factory.create(Map.of());
    }

    static QueryMetadata metadata(String state)
    {
        // The query text holds a real newline, so the test checks that the line writer escapes it
        // and the entry stays on one line.
        return new QueryMetadata("q1", Optional.empty(), "select name\nfrom nation", Optional.empty(), Optional.empty(),
                state, TABLES, List.of(), URI.create("http://localhost:8080/v1/query/q1"), Optional.empty(), Optional.empty());
    }

    /**
     * Reads the whole file and returns its last line, which is the entry that the event sent just
     * before was expected to add.
     */
    static String lastLine()
            throws Exception
    {
        List<String> lines = Files.readAllLines(Path.of("var/log/query.log"));
        return lines.get(lines.size() - 1);
    }

    @Test
    void createdQueryGivesOneLine()
            throws Exception
    {
        listener.queryCreated(new QueryCreatedEvent(CREATED, CONTEXT, metadata("QUEUED")));
        // Every field is wrapped in CSV quotes, and any quote inside a field is doubled. Empty
        // optionals give empty fields, while the JSON column writes a missing client info as null.
        // The newline in the query shows up as a literal backslash-n.
        assertEquals("\"2026-12-16T10:00:00Z\",\"alice@example\",\"alice\",\"global\",\"[\"\"analysts\"\", \"\"admins\"\"]\","
                + "\"trino-cli\",\"SELECT\",\"\",\"tiny\",\"368\",\"q1\",\"QUEUED\","
                + "\"{\"\"remote_client_address\"\": \"\"127.0.0.1\"\",\"\"client_info\"\": null,\"\"tables\"\": "
                + "[{\"\"\\\"\"tpch\\\"\".\\\"\"tiny\\\"\".\\\"\"nation\\\"\"\"\": [\"\"\\\"\"name\\\"\"\"\", \"\"\\\"\"regionkey\\\"\"\"\"]}]}\","
                + "\"\",\"\",\"{}\",\"\",\"\",\"select name\\nfrom nation\"", lastLine());
    }

    @Test
    void completedQueryGivesTimesStatisticsAndFailure()
            throws Exception
    {
        // The durations should be logged in seconds: 1500 ms becomes 1.5, 120 s becomes 120, zero
        // becomes 0 and 5 ms becomes 0.005. Empty durations become null, and the counters 1 to 16
        // map to the named JSON keys.
        QueryStatistics stats = new QueryStatistics(Duration.ofMillis(1500), Duration.ofSeconds(120), Duration.ZERO,
                Optional.empty(), Optional.of(Duration.ofMillis(5)), Optional.empty(), Optional.empty(), Optional.empty(),
                1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15.5, 0, List.of(), 16, true, List.of(), List.of(), Optional.empty());
        QueryFailureInfo failure = new QueryFailureInfo(new ErrorCode(1, "SYNTAX_ERROR", ErrorType.USER_ERROR),
                Optional.empty(), Optional.of("line 1:1: mismatched input"), Optional.empty(), Optional.empty(), "{}");
        // Both passes use the same statistics, first with a failure and then without one, so only
        // the failure columns should change.
        for (Optional<QueryFailureInfo> failureInfo : List.of(Optional.of(failure), Optional.<QueryFailureInfo>empty())) {
            listener.queryCompleted(new QueryCompletedEvent(metadata(failureInfo.isPresent() ? "FAILED" : "FINISHED"), stats,
                    CONTEXT, new QueryIOMetadata(List.of(), Optional.empty()), failureInfo, List.of(), CREATED,
                    CREATED.plusSeconds(1), CREATED.plusSeconds(121)));
            // The default CSVParser undoes the doubled quotes, so the checks below compare plain
            // field text.
            String[] fields = new CSVParser().parseLine(lastLine());
            // Created and completed entries both hold 19 columns, which keeps the column positions
            // the same in the file.
            assertEquals(19, fields.length);
            // Columns 13 to 15 should hold the start time (one second after creation), the end
            // time (121 seconds after) and the statistics JSON.
            assertEquals(List.of("2026-12-16T10:00:01Z", "2026-12-16T10:02:01Z", "{\"cpu_time\": 1.5,\"wall_time\": 120,"
                    + "\"queued_time\": 0,\"scheduled_time\": null,\"resource_waiting_time\": 0.005,\"analysis_time\": null,"
                    + "\"planning_time\": null,\"execution_time\": null,\"peak_user_memory_bytes\": 1,"
                    + "\"peak_total_non_revocable_memory_bytes\": 2,\"peak_task_user_memory\": 3,\"peak_task_total_memory\": 4,"
                    + "\"physical_input_bytes\": 5,\"physical_input_rows\": 6,\"internal_network_bytes\": 7,"
                    + "\"internal_network_rows\": 8,\"total_bytes\": 9,\"total_rows\": 10,\"output_bytes\": 11,"
                    + "\"output_rows\": 12,\"written_bytes\": 13,\"written_rows\": 14,\"cumulative_memory\": 15.5,"
                    + "\"completed_splits\": 16,\"is_complete\": true}"), Arrays.asList(fields).subList(13, 16));
            // The failure is logged as error name, colon, numeric code, followed by its message;
            // without a failure both columns stay empty.
            assertEquals(failureInfo.isPresent() ? List.of("SYNTAX_ERROR:1", "line 1:1: mismatched input") : List.of("", ""),
                    Arrays.asList(fields).subList(16, 18));
        }
    }

    @Test
    void formatValueRules()
    {
        // CRLF collapses to one escaped newline, and an existing backslash is doubled, so a
        // literal backslash-n can't be mistaken for an escaped newline.
        assertEquals("a\\nb\\\\nc", QueryFileLoggerEventListener.formatValue("a\r\nb\\nc"));
        assertEquals("", QueryFileLoggerEventListener.formatValue(Optional.empty()));
        // The JSON flag turns an empty Optional into null instead of an empty string.
        assertEquals("null", QueryFileLoggerEventListener.formatValue(Optional.empty(), true));
        assertEquals("x", QueryFileLoggerEventListener.formatValue("x"));
        assertEquals("\"x\"", QueryFileLoggerEventListener.formatValue("x", true));
        // In JSON mode a string is wrapped in quotes, and its inner quotes and backslashes are
        // escaped with backslashes.
        assertEquals("\"say \\\"hi\\\" C:\\\\x\"", QueryFileLoggerEventListener.formatValue("say \"hi\" C:\\x", true));
        // Numbers stay unquoted even in JSON mode.
        assertEquals("7", QueryFileLoggerEventListener.formatValue(7, true));
    }
}
