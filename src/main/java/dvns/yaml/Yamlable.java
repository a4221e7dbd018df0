/*
 * Lets an object give a name and a value for each reflected Field.
 */
package dvns.yaml;

import java.lang.reflect.Field;

public interface Yamlable {
    String yamlName();

    /**
     * May throw IllegalAccessException if the field cannot be read.
     */
    Object yamlFieldValue(Field field) throws IllegalAccessException;
}
