/*
 * Lets a row object supply and accept column values itself. The default methods throw
 * NoSuchMethodException, which FieldsInfo.readValue and writeValue take as the cue to use
 * reflection on the object's fields.
 */
package com.mirivia.swingEx.table;

import com.mirivia.swingEx.dialogs.DataException;

import java.util.Objects;

public interface TableData {

    /**
     * Wraps one value; two holders are equal only when they have the same class and hold equal
     * data.
     */
    static class ValueHolder<T> implements TableData {
        private T data;

        public ValueHolder(T data) {
            this.data = data;
        }

        public final T get() { return this.data; }

        @Override
        public int hashCode() {
            // With null data Objects.hashCode gives 0, so the hash is 83 * 7 = 581.
            int hash = 7;
            hash = 83 * hash + Objects.hashCode(this.data);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final TableData.ValueHolder<?> other = (TableData.ValueHolder<?>) obj;
            return Objects.equals(this.data, other.data);
        }
    }


    default public Object getValue(int column) throws NoSuchMethodException { throw new NoSuchMethodException(); }
    default public void setValue(int column, Object value) throws NoSuchMethodException, DataException { throw new NoSuchMethodException(); }

}
