/*
 * Classifies how an expected value differs from an actual one and renders the result as a message
 * for test failures. compare reduces each value to a class and a string form. A null value gives a
 * null class and the string null, and any Collection gives Collection.class and the list of its
 * elements' strings. It then picks SAME, DIFFERENT_TYPE_SAME_STRING, DIFFERENT_STRING_SAME_TYPE or
 * DIFFERENT and builds the instance through the matching private factory. toString and
 * getComparisonResultType only read the final fields set there.
 */
package bdp.ingest.extra.test;

import bdp.ingest.transforms.common.TransformUtilities;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

class ValueComparison {

    /**
     * Either type is null when the matching value was null. The two strings hold the already
     * rendered forms, not the values themselves.
     */
    private final Class expectedValueType;
    private final Class actualValueType;
    private final String expectedValue;
    private final String actualValue;

    /**
     * Each constant selects one message format in toString.
     */
    enum ResultType {
        DIFFERENT_TYPE_SAME_STRING, DIFFERENT_STRING_SAME_TYPE, SAME, DIFFERENT
    }

    private final ResultType comparisonResultType;

    private ValueComparison(Class expectedValueType, Class actualValueType,
                            String expectedValue, String actualValue, ResultType comparisonResultType)
    {
        this.expectedValueType = expectedValueType;
        this.actualValueType = actualValueType;
        this.expectedValue = expectedValue;
        this.actualValue = actualValue;
        this.comparisonResultType = comparisonResultType;
    }

    // same value, same type
    private static ValueComparison same(Class theType, String theValueAsString)
    {
        return  new ValueComparison(theType, theType, theValueAsString, theValueAsString, ResultType.SAME);
    }

    // different value, different string, different type
    private static ValueComparison different(Class expectedValueType, Class actualValueType,
                                             String expectedValueAsString, String actualValueAsString)
    {
        return new ValueComparison(expectedValueType, actualValueType, expectedValueAsString, actualValueAsString, ResultType.DIFFERENT);
    }

    // different value, same string, different type
    private static ValueComparison differentTypeSameString(Class expectedValueType, Class actualValueType, String theValueAsString)
    {
        return  new ValueComparison(expectedValueType, actualValueType, theValueAsString, theValueAsString, ResultType.DIFFERENT_TYPE_SAME_STRING);
    }

    // different value, different string, same type (this is how we got here)
    private static ValueComparison differentStringSameType(Class theType, String expectedValueAsString, String actualValueAsString)
    {
        return new ValueComparison(theType, theType, expectedValueAsString, actualValueAsString, ResultType.DIFFERENT_STRING_SAME_TYPE);
    }

    @Override
    public String toString() {
        String expectedTypeName = expectedValueType != null ? expectedValueType.getName() : "null";
        String actualTypeName = actualValueType != null ? actualValueType.getName() : "null";
        // The default branch throws for any constant not handled above.
        switch(comparisonResultType)
        {
            case DIFFERENT_TYPE_SAME_STRING:
                // Both string forms are equal in this case, so only the actual one is printed.
                return String.format("the String forms of the values match (%s), but the expected type is %s, but got %s",
                        actualValue, expectedTypeName, actualTypeName);
            case DIFFERENT_STRING_SAME_TYPE:
                return String.format("the values are different: %s != %s", expectedValue, actualValue);
            case SAME:
                return String.format("the values are the same: %s", actualValue);
            case DIFFERENT:
                return String.format("the values are different: (%s)%s != (%s)%s", expectedTypeName, expectedValue, actualTypeName, actualValue);
            default:
                throw new RuntimeException("Unexpected ResultType");
        }
    }


    /**
     * The actual value is rendered first because a SAME result needs only its class and string.
     * The expected value is rendered only after equality fails.
     */
    static ValueComparison compare(Object expectedValue, Object actualValue)
    {
        Class actualValueClass;
        String actualValueAsString;
        if (actualValue == null) {
            actualValueClass = null;
            actualValueAsString = "null";
        }
        else if (actualValue instanceof Collection){
            actualValueClass = Collection.class;
            actualValueAsString = ((Collection<?>) actualValue).stream().map(TransformUtilities::valueAsString).collect(Collectors.toList()).toString();
        }
        else {
            actualValueClass = actualValue.getClass();
            actualValueAsString = TransformUtilities.valueAsString(actualValue);
        }

        // Equality is asked of the actual value, so its equals decides. An ArrayList [1, 2] and a
        // LinkedList [1, 2] give SAME, because List equality compares elements.
        if (actualValue == expectedValue         // this case should also catch the case where both are null.
            ||
            (actualValue != null &&
             actualValue.equals(expectedValue))) {  // value equality is defined by object equality
            return same(actualValueClass, actualValueAsString);
        }

        Class expectedValueClass;
        String expectedValueAsString;
        if (expectedValue == null) {
            expectedValueClass = null;
            expectedValueAsString = "null";
        }
        else if (expectedValue instanceof Collection){
            expectedValueClass = Collection.class;
            expectedValueAsString = ((Collection<?>) expectedValue).stream().map(TransformUtilities::valueAsString).collect(Collectors.toList()).toString();
        }
        else {
            expectedValueClass = expectedValue.getClass();
            expectedValueAsString = TransformUtilities.valueAsString(expectedValue);
        }

        // Exact runtime classes are compared by identity, so Integer 1 against Long 1 takes this
        // branch. Two Collections always share Collection.class and never do.
        if (expectedValueClass != actualValueClass) {
            // With different classes, the string forms decide between the two type-mismatch
            // results.
            if (expectedValueAsString.equals(actualValueAsString)) {
                return differentTypeSameString(expectedValueClass, actualValueClass, actualValueAsString);
            }
            else {
                return different(expectedValueClass, actualValueClass, expectedValueAsString, actualValueAsString);
            }
        }
        else {
            // This is reached when the classes match but equals failed, and the strings are not
            // compared here. A List [a] against a Set [a], both Collection.class, lands here even
            // though their renderings may match.
            return differentStringSameType(actualValueClass, expectedValueAsString, actualValueAsString);
        }
    }

    ResultType getComparisonResultType() {
        return this.comparisonResultType;
    }

}
