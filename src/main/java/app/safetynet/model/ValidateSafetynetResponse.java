/*
 * Holds a validation outcome as an int responseValidation, with ctsProfileMatch and basicIntegrity
 * kept as Strings rather than booleans. The constructor fixes all three values and getters read
 * them.
 */
package app.safetynet.model;

public class ValidateSafetynetResponse {

    /**
     * Parameter order is the int, then ctsProfileMatch, then basicIntegrity. Both flags are
     * Strings, so swapping them still compiles.
     */
    public ValidateSafetynetResponse(int responseValidation, String ctsProfileMatch, String basicIntegrity) {
        this.responseValidation = responseValidation;
        this.ctsProfileMatch = ctsProfileMatch;
        this.basicIntegrity = basicIntegrity;
    }

    private int responseValidation;

    private String ctsProfileMatch;

    private String basicIntegrity;

    public String getBasicIntegrity() {
        return basicIntegrity;
    }

    public String getCtsProfileMatch() {
        return ctsProfileMatch;
    }

    public int getResponseValidation() {
        return responseValidation;
    }

    @Override
    public String toString() {
        return "ValidateSafetynetResponse{" +
                "responseValidation=" + responseValidation +
                ", ctsProfileMatch='" + ctsProfileMatch + '\'' +
                ", basicIntegrity='" + basicIntegrity + '\'' +
                '}';
    }
}
