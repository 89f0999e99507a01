/*
 * Registers the CSV query logger with Trino under a fixed name and builds a listener from each
 * configuration map.
 */
import io.trino.spi.eventlistener.EventListener;
import io.trino.spi.eventlistener.EventListenerFactory;

import java.util.Map;

public class QueryFileLoggerEventListenerFactory
        implements EventListenerFactory
{
    @Override
    public String getName()
    {
        return "query-logger";
    }

    @Override
    public EventListener create(Map<String, String> config)
    {
        return new QueryFileLoggerEventListener(config);
    }
}
