/*
 * Passes when a product number was found for the module; the variable name only feeds the error
 * text, so a null name with a number present still passes.
 */
package de.o33.license.v4.bo.validate.condition;

/**
 * The license must hold a product number under the module's product number name.
 */
public class ProductCondition implements Condition {

    private final String productNumberVarName;
    private final String productNumber;

    public ProductCondition(String productNumberVarName, String productNumber) {
        this.productNumberVarName = productNumberVarName;
        this.productNumber = productNumber;
    }

    @Override
    public boolean isValid() {
        // isBlank also rejects values that are only whitespace, such as three spaces, not just
        // empty strings.
        return this.productNumber != null && !this.productNumber.isBlank();
    }

    @Override
    public String getError() {
        return "This license holds no product number " + this.productNumberVarName;
    }
}
