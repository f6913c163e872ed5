/*
 * Declares a one-method interface for anything that supplies an Integer on request.
 */
package Common;

public interface IntegerSource
{
    /**
     * The boxed Integer return type lets an implementation return null.
     */
    public Integer getValue();
}
