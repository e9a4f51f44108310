package safetynet.api;

/**
 * <p>
 * <b>ApiResponse</b> wraps the value of an API call together with its {@link ResponseProperties}.
 * </p>
 *
 * @param <T> value model class
 */
public class ApiResponse<T> extends ResponseProperties {

    private T value;

    void setValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
