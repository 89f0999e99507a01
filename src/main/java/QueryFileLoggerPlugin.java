/*
 * Hands the host a one-element immutable list holding a new query file logger factory on every
 * call.
 */
import com.google.common.collect.ImmutableList;

import io.trino.spi.Plugin;
import io.trino.spi.eventlistener.EventListenerFactory;

public class QueryFileLoggerPlugin
        implements Plugin
{
    @Override
    public Iterable<EventListenerFactory> getEventListenerFactories()
    {
        return ImmutableList.of(new QueryFileLoggerEventListenerFactory());
    }
}
