/*
 * Wraps a BigDecimal cut down by truncation (RoundingMode.DOWN) so that its digits fit
 * maxPrecision, and records the resulting precision and scale. Integer digits are never dropped: a
 * value whose integer part alone exceeds the limit causes an SQLException.
 */
package com.zallevia.jsql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.SQLException;

public class JSQLBigDecimal
{
	private BigDecimal
		constrainedBigDecimal;
	private int
		scale,
		precision;
	
	public JSQLBigDecimal (BigDecimal bigDecimal, int maxPrecision) throws SQLException	{
		// Round-trips through plain text so a negative scale becomes zero, e.g. 1E+3 becomes 1000
		// with scale 0.
		bigDecimal = new BigDecimal(bigDecimal.toPlainString());
		precision = bigDecimal.precision();
		scale = bigDecimal.scale();
		if(precision > maxPrecision && scale != 0) {
			//TDS allow maxPrecision digits
			bigDecimal = bigDecimal.setScale(maxPrecision, RoundingMode.DOWN);
			precision = bigDecimal.precision();
			scale = bigDecimal.scale();
		} else if(scale >= maxPrecision && precision > maxPrecision) {
			//TDS allow leading 0 + maxPrecision - 1 digits
			bigDecimal = bigDecimal.setScale(maxPrecision - 1, RoundingMode.DOWN);
			precision = bigDecimal.precision();
			scale = bigDecimal.scale();
		} else if(scale >= maxPrecision && precision < scale) {
			bigDecimal = bigDecimal.setScale(maxPrecision, RoundingMode.DOWN);
			precision = bigDecimal.precision();
			scale = bigDecimal.scale();
		}
		if (precision > maxPrecision && scale == maxPrecision) {
			// Keeps only as many fraction digits as fit beside the integer digits, e.g. 123.45670
			// becomes 123.45.
			bigDecimal = bigDecimal.setScale(Math.max(0, maxPrecision - (precision - scale)), RoundingMode.DOWN);
			precision = bigDecimal.precision();
			scale = bigDecimal.scale();
		}
		
		if(precision > maxPrecision && scale == 0) {
			// Reached when integer digits alone exceed the limit, e.g. 123456 with maxPrecision 5.
			throw new SQLException("BigDecimal exceeds limits with precision:" + bigDecimal.precision());
		}
		
		//It's possible in BigDecimal to have scale already away from decimal point
		if(scale > precision && scale <= maxPrecision) {
			// For example, 0.001 has precision 1 and scale 3, so precision is reported as 3.
			precision = scale;
		}
		
		constrainedBigDecimal = bigDecimal;
	}
	
	@Override
	public String toString() {
		return constrainedBigDecimal.toString();
	}

	public int scale() {
		return scale;
	}

	public int precision() {
		return precision;
	}

	public BigInteger toBigInteger() {
		return constrainedBigDecimal.toBigInteger();
	}
	
	public BigInteger unscaledValue() {
		return constrainedBigDecimal.unscaledValue();
	}

	public int signum() {
		return constrainedBigDecimal.signum();
	}
}
