package mojo;

/* What a package read was started for; DataReader.readObjects keeps it while it reads. */
public final class ReadContext
{
}
