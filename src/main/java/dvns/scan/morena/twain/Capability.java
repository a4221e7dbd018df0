package dvns.scan.morena.twain;

import SK.gnome.twain.TwainSource;

/**
 * Definition of generic interface that describes a Twain source driver Capability object
 * that is an abstraction of the tedious interactions with the underlying TwainSource
 * class from the SK.gnome.twain package.
 *
 * @param <T> the value type of the capability
 */
public interface Capability<T> {

    public String getName();

    public Class<T> getDataType();

    public CAPMODE getMode();

    /**
     * True once the accessor lookup succeeded, even if the source does not support the capability.
     */
    public boolean isValid();

    public boolean supportsGet();

    public boolean supportsSet();

    public boolean supportsRange();

    public T[] getRange();

    public T[] renegotiateRange(TwainSource source);

    /**
     * The cached value from the most recent read, with no call to the source.
     */
    public T getLastValue();

    public T getWantedValue();

    public T getDefault();

    public void setWantedValue(T value);

    public T getCurrentValue(TwainSource source);

    /**
     * Sets the wanted value and pushes it to the source; returns whether the set call succeeded.
     */
    public boolean updateSourceValue(TwainSource source, T value);

    /**
     * Pushes the value already set with setWantedValue.
     */
    public boolean updateSourceValue(TwainSource source);

}
