package com.zallevia.jsql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.SQLException;

/*
 * Wraps a BigDecimal, constraining its precision and scale to a given maximum
 * precision (such as the 38 digits of the SQL Server decimal and numeric types)
 * by truncating excess fraction digits.
 */
public class JSQLBigDecimal
{
    private BigDecimal constrainedBigDecimal;
    private int scale;
    private int precision;
    
    /**
     * toPlainString removes exponent notation. Example: 1.5E+3 becomes 1500, with scale 0 and
     * precision 4.
     */
    public JSQLBigDecimal(final BigDecimal bigDecimal, final int maxPrecision) throws SQLException
    {
        // Normalize to the plain (non-exponential) representation
        BigDecimal tempConstrainedBigDecimal = new BigDecimal(bigDecimal.toPlainString());
        
        this.precision = tempConstrainedBigDecimal.precision();
        this.scale = tempConstrainedBigDecimal.scale();
        
        // Step "b1": cut the fraction down to the maximum precision
        if (this.precision > maxPrecision && scale != 0)
        {
            // Keeps at most maxPrecision fraction digits, truncating toward zero.
            tempConstrainedBigDecimal = tempConstrainedBigDecimal.setScale(maxPrecision, RoundingMode.DOWN);
            this.precision = tempConstrainedBigDecimal.precision();
            this.scale = tempConstrainedBigDecimal.scale();
        }
        else if (this.scale >= maxPrecision && this.precision > maxPrecision)
        {
            tempConstrainedBigDecimal = tempConstrainedBigDecimal.setScale(maxPrecision-1, RoundingMode.DOWN);
            this.precision = tempConstrainedBigDecimal.precision();
            this.scale = tempConstrainedBigDecimal.scale(); 
        }
        else if (this.scale >= maxPrecision && this.precision < this.scale /* 0.000001234567890987654321 */)
        {
            // Small fractions with many leading zeros are cut to maxPrecision fraction digits,
            // truncating toward zero.
            tempConstrainedBigDecimal = tempConstrainedBigDecimal.setScale(maxPrecision, RoundingMode.DOWN);
            this.precision = tempConstrainedBigDecimal.precision();
            this.scale = tempConstrainedBigDecimal.scale();
        }

        // Step "b2": if still too precise, keep the integer digits and shrink the fraction
        if (this.precision > maxPrecision && this.scale == maxPrecision)
        {
            // Keeps the integer digits and shrinks the fraction to fit. Example with maxPrecision
            // 5: 123.4567891 becomes 123.45678 (precision 8) in the first step. Here it becomes
            // setScale(5-3), giving 123.45 with precision 5.
            tempConstrainedBigDecimal = tempConstrainedBigDecimal.setScale(maxPrecision - (this.precision - this.scale), RoundingMode.DOWN);
            this.precision = tempConstrainedBigDecimal.precision();
            this.scale = tempConstrainedBigDecimal.scale();
        }
            
        // None of the above working? Let's fail...
        if (this.precision - this.scale > maxPrecision)
        {
              throw new SQLException("BigDecimal exceeds limits with precision:" + tempConstrainedBigDecimal.precision());
        }
      
        // Step "x2" "excess padding of 0"
        if (this.scale > this.precision && this.scale <= maxPrecision)
        {
            // Leading fractional zeros are counted as precision. Example: 0.001 has precision 1
            // and scale 3 and is reported with precision 3.
            this.precision = this.scale;
        }
        
        this.constrainedBigDecimal = tempConstrainedBigDecimal;
    }
    
    //-- java.math methods supported
    
    public int scale()
    {
        return this.scale;
    }
    
    public int precision()
    {
        // After the padding step this can exceed the wrapped value's own precision().
        return this.precision;
    }
    
    public BigInteger toBigInteger()
    {
        return constrainedBigDecimal.toBigInteger();
    }
    
    public BigInteger unscaledValue()
    {
        return constrainedBigDecimal.unscaledValue();
    }
    
    public int signum()
    {
        return constrainedBigDecimal.signum();
    }
    
    @Override
    public String toString()
    {
        return constrainedBigDecimal.toString();
    }
}
