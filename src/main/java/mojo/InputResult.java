package mojo;

/**
 * The answer of a text prompt: event 0 carries the entered text, event 1 a cancel.
 */
public class InputResult
  extends EventNode
{
}
