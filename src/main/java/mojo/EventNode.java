package mojo;

/**
 * A source and receiver of events (see ComparableBase: addListener, postEvent, onEvent).
 */
public class EventNode
  extends ComparableBase
{
}
