/*
 * Turns Trino query-created and query-completed events into one-line CSV records and logs each at
 * INFO. Both handlers build the same 19-column row in the same order. For a created query, the
 * execution, statistics and failure columns are left blank. Every value passes through
 * formatValue, which flattens optionals, durations, tables, columns and collections into text and
 * builds nested JSON for the additional-info and statistics columns. createCSVLine then quotes and
 * joins the fields with opencsv, so one event yields one log line.
 */
import au.com.bytecode.opencsv.CSVWriter;

import com.google.common.collect.ImmutableList;

import io.trino.spi.eventlistener.ColumnInfo;
import io.trino.spi.eventlistener.EventListener;
import io.trino.spi.eventlistener.QueryCompletedEvent;
import io.trino.spi.eventlistener.QueryContext;
import io.trino.spi.eventlistener.QueryCreatedEvent;
import io.trino.spi.eventlistener.QueryFailureInfo;
import io.trino.spi.eventlistener.QueryMetadata;
import io.trino.spi.eventlistener.QueryStatistics;
import io.trino.spi.eventlistener.TableInfo;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryFileLoggerEventListener
        implements EventListener
{

    /**
     * Rows go out at INFO on this logger, so the logging backend's setup for this class decides
     * where they land.
     */
    static final Logger logger = LoggerFactory.getLogger(QueryFileLoggerEventListener.class);

    public QueryFileLoggerEventListener(Map<String, String> config) {
    }

    /**
     * Formats each value in CSV mode and keeps list positions, so field i of the row comes from
     * value i.
     */
    static String[] toStrings(List<?> values) {
        String[] array = new String[values.size()];
        for (int i = 0; i < values.size(); i++) {
            array[i] = formatValue(values.get(i));
        }
        return array;
    }

    /**
     * In JSON mode, null becomes the literal null and strings are quoted and escaped, while other
     * objects stay bare through toString. In CSV mode, null becomes an empty field and strings
     * stay bare. Collection elements and table columns are always formatted in JSON mode.
     */
    static String formatValue(Object o, boolean forJsonValue){
        if (o == null) {
            return forJsonValue ? "null" : "";
        }
        // An empty Optional is handled as null.
        if (o instanceof Optional) {
            return formatValue(((Optional<?>) o).orElse(null), forJsonValue);
        }
        if (o instanceof Duration) {
            // durations are written as plain seconds
            Duration duration = (Duration) o;
            // For example, 1 s and 500000000 ns give 1 + 0.500000000 = 1.500000000, which strips
            // to 1.5. A whole 3 s gives 3.
            return BigDecimal.valueOf(duration.getSeconds()).add(BigDecimal.valueOf(duration.getNano(), 9))
                    .stripTrailingZeros().toPlainString();
        }
        if (o instanceof TableInfo) {
            TableInfo tableInfo = (TableInfo) o;
            // Table t in schema s of catalog c, with column a, gives {"\"c\".\"s\".\"t\"":
            // ["\"a\""]} in JSON mode. In CSV mode the key is left unquoted.
            return String.format(
                    "{%s: %s}",
                    formatValue(String.format(
                            "\"%s\".\"%s\".\"%s\"",
                            tableInfo.getCatalog(),
                            tableInfo.getSchema(),
                            tableInfo.getTable()
                            ), forJsonValue),
                    formatValue(tableInfo.getColumns(), true)
            );
        }
        if (o instanceof ColumnInfo) {
            ColumnInfo columnInfo = (ColumnInfo) o;
            // The quotes added around the column name become escaped quotes inside the JSON
            // string.
            return formatValue(String.format("\"%s\"", columnInfo.getColumn()), forJsonValue);
        }
        if (o instanceof Collection) {
            // An empty collection gives [].
            return String.format(
                    "[%s]",
                    ((Collection<?>) o).stream().map(x -> formatValue(x, true)).collect(Collectors.joining(", "))
            );
        }
        // JSON strings escape every backslash and quote, other values only existing "\n" sequences;
        // then real line breaks turn into "\n" so each entry stays on one line
        boolean jsonString = forJsonValue && (o instanceof String);
        String str = o.toString().strip();
        str = jsonString ? str.replace("\\", "\\\\").replace("\"", "\\\"")
                : str.replaceAll("\\\\n", "\\\\\\\\n");
        // \R treats \r\n as a single break, so a CRLF becomes one \n.
        str = str.replaceAll("\\R", "\\\\n");
        return jsonString? String.format("\"%s\"", str): str;
    }

    static String formatValue(Object o){
        return formatValue(o, false);
    }

    public String createCSVLine(List values) {
        // This check only runs with assertions enabled. Both handlers pass exactly 19 values.
        assert(values.size()==19);
        StringWriter sw = new StringWriter();
        // opencsv's default writer separates fields with commas, wraps them in double quotes and
        // ends each record with a newline.
        CSVWriter writer = new CSVWriter(sw);
        writer.writeNext(toStrings(values));
        // The record's newline is trimmed so the logger supplies the only line break. Embedded
        // breaks were already turned into \n by formatValue.
        return sw.getBuffer().toString().stripTrailing();
    }

    /**
     * Absent optional values come out as JSON null. Tables become an array of the one-key objects
     * built in formatValue.
     */
    public static String createAdditionalInfoJson(QueryContext context, QueryMetadata metadata){
        return "{" + 
            "\"remote_client_address\": " + formatValue(context.getRemoteClientAddress(), true) + "," + 
            "\"client_info\": " + formatValue(context.getClientInfo(), true) + "," +  
            "\"tables\": " + formatValue(metadata.getTables(), true) + 
            "}";
    }

    /**
     * Durations are numbers of seconds. The other statistics are appended unquoted in their own
     * string form, and is_complete as true or false.
     */
    public static String createStatsJson(QueryStatistics stats){
        return "{" + 
            "\"cpu_time\": " + formatValue(stats.getCpuTime(), true) + "," + 
            "\"wall_time\": " + formatValue(stats.getWallTime(), true) + "," + 
            "\"queued_time\": " + formatValue(stats.getQueuedTime(), true) + "," +
            "\"scheduled_time\": " + formatValue(stats.getScheduledTime(), true) + "," +  
            "\"resource_waiting_time\": " + formatValue(stats.getResourceWaitingTime(), true) + "," +
            "\"analysis_time\": " + formatValue(stats.getAnalysisTime(), true) + "," +
            "\"planning_time\": " + formatValue(stats.getPlanningTime(), true) + "," +
            "\"execution_time\": " + formatValue(stats.getExecutionTime(), true) + "," +
            "\"peak_user_memory_bytes\": " + stats.getPeakUserMemoryBytes() + "," +
            "\"peak_total_non_revocable_memory_bytes\": " + stats.getPeakTotalNonRevocableMemoryBytes() + "," +
            "\"peak_task_user_memory\": " + stats.getPeakTaskUserMemory() + "," +
            "\"peak_task_total_memory\": " + stats.getPeakTaskTotalMemory() + "," +
            "\"physical_input_bytes\": " + stats.getPhysicalInputBytes() + "," +
            "\"physical_input_rows\": " + stats.getPhysicalInputRows() + "," +
            "\"internal_network_bytes\": " + stats.getInternalNetworkBytes() + "," +
            "\"internal_network_rows\": " + stats.getInternalNetworkRows() + "," +
            "\"total_bytes\": " + stats.getTotalBytes() + "," +
            "\"total_rows\": " + stats.getTotalRows() + "," +
            "\"output_bytes\": " + stats.getOutputBytes() + "," +
            "\"output_rows\": " + stats.getOutputRows() + "," +
            "\"written_bytes\": " + stats.getWrittenBytes() + "," +
            "\"written_rows\": " + stats.getWrittenRows() + "," +
            "\"cumulative_memory\": " + stats.getCumulativeMemory() + "," +
            "\"completed_splits\": " + stats.getCompletedSplits() + "," +
            "\"is_complete\": " + stats.isComplete() + 
            "}";
    }

    @Override
    public void queryCreated(QueryCreatedEvent queryCreatedEvent)
    {
        // A created query has no execution start, end, statistics, error code or failure message
        // yet. Those fields are blank, and statistics is an empty object.
        logger.info(createCSVLine(ImmutableList.of(
            queryCreatedEvent.getCreateTime(),
            queryCreatedEvent.getContext().getPrincipal(),
            queryCreatedEvent.getContext().getUser(),
            queryCreatedEvent.getContext().getResourceGroupId(),
            queryCreatedEvent.getContext().getGroups(),
            queryCreatedEvent.getContext().getSource(),
            queryCreatedEvent.getContext().getQueryType(),
            queryCreatedEvent.getContext().getCatalog(),
            queryCreatedEvent.getContext().getSchema(),
            queryCreatedEvent.getContext().getServerVersion(),
            queryCreatedEvent.getMetadata().getQueryId(),
            queryCreatedEvent.getMetadata().getQueryState(),
            createAdditionalInfoJson(queryCreatedEvent.getContext(),queryCreatedEvent.getMetadata()),
            "",
            "",
            "{}",
            "",
            "",
            queryCreatedEvent.getMetadata().getQuery()
        )));
    }

    @Override
    public void queryCompleted(QueryCompletedEvent queryCompletedEvent)
    {
        // The column order must match queryCreated so both events share one layout. A query
        // without failure info gets blank failure fields, and a failure without a message gives an
        // empty message.
        logger.info(createCSVLine(ImmutableList.of(
            queryCompletedEvent.getCreateTime(),
            queryCompletedEvent.getContext().getPrincipal(),
            queryCompletedEvent.getContext().getUser(),
            queryCompletedEvent.getContext().getResourceGroupId(),
            queryCompletedEvent.getContext().getGroups(),
            queryCompletedEvent.getContext().getSource(),
            queryCompletedEvent.getContext().getQueryType(),
            queryCompletedEvent.getContext().getCatalog(),
            queryCompletedEvent.getContext().getSchema(),
            queryCompletedEvent.getContext().getServerVersion(),
            queryCompletedEvent.getMetadata().getQueryId(),
            queryCompletedEvent.getMetadata().getQueryState(),
            createAdditionalInfoJson(queryCompletedEvent.getContext(),queryCompletedEvent.getMetadata()),
            queryCompletedEvent.getExecutionStartTime(),
            queryCompletedEvent.getEndTime(),
            createStatsJson(queryCompletedEvent.getStatistics()),
            queryCompletedEvent.getFailureInfo().isPresent()?queryCompletedEvent.getFailureInfo().get().getErrorCode():"",
            queryCompletedEvent.getFailureInfo().isPresent()?queryCompletedEvent.getFailureInfo().get().getFailureMessage().orElse(""):"",
            queryCompletedEvent.getMetadata().getQuery()
        )));

    }
}
