package belbeVel;

public class NiceScale {

    private double minPoint;
    private double maxPoint;
    private int maxTicks = 10;
    private double tickSpacing;
    private double range;
    private double niceMin;
    private double niceMax;
    public double scaleFactor = 1;  //For auto scaling
    public boolean dataChenged = false;
    
    private boolean useRawValues = false;

    /**
     * Calculate and update values for tick spacing and nice
     * minimum and maximum data points on the axis.
     */
    private void calculate() {

    	
    	// These locals shadow the fields; only their difference feeds the range. Equal points,
    	// as a constant series gives, are spread by one either side so the range is not zero.
    	double niceMin = minPoint;
    	double niceMax = maxPoint;
    	
    	if (niceMax == niceMin) {
    		niceMin = minPoint - 1;
    		niceMax = maxPoint + 1;
    	}

    	
    	// Example with min 0, max 87, maxTicks 10: range niceNum(87) gives 90, spacing niceNum(10)
    	// gives 10, niceMin 0, niceMax 100.
    	this.range = niceNum(niceMax - niceMin, false);
        setTickSpacing(niceNum (getNiceRange() / (maxTicks - 1), true));
        setNiceMin (Math.floor (minPoint / getTickSpacing()) * getTickSpacing());
        // niceMax spans maxTicks spacings from niceMin, one more than the maxTicks-1 used for the
        // spacing.
        setNiceMax (getNiceMin() + maxTicks * getTickSpacing());



    }

    /**
     * Returns a "nice" number approximately equal to range Rounds
     * the number if round = true Takes the ceiling if round = false.
     *
     * @param r the data range
     * @param round whether to round the result
     * @return a "nice" number to be used for the data range
     */
    private double niceNum(double r, boolean round) {
    	
    	// Raw mode returns the input unchanged, so spacing becomes exactly range/(maxTicks-1).
    	if (isUseRawValues()) {
    		return r;
    	}
    	
        double exponent; /** exponent of the range */
        double fraction; /** fractional part of the range */
        double niceFraction; /** nice, rounded fraction */

        // r must be positive for log10 to give a usable exponent.
        exponent = Math.floor(Math.log10(r));
        fraction = r / Math.pow(10, exponent);
        

        // Round mode picks a half-step at or below the fraction (2.3 gives 2, 2.0 gives 1.5);
        // ceiling mode picks the half-step at or above it (2.3 gives 2.5).
        if (round) {
        	
        	if (fraction <= 1.5){ niceFraction = 1.0;}
        	else if (fraction <= 2){ niceFraction = 1.5;}
        	else if (fraction <= 2.5){ niceFraction = 2;}
        	else if (fraction <= 3){ niceFraction = 2.5;} 
        	else if (fraction <= 3.5)  {niceFraction = 3;}
        	else if (fraction <= 4){ niceFraction = 3.5;} 
        	else if (fraction <= 4.5){ niceFraction = 4;} 
        	else if (fraction <= 5){ niceFraction = 4.5;} 
        	else if (fraction <= 5.5){ niceFraction = 5;} 
        	else if (fraction <= 6) {niceFraction = 5.5;} 
        	else if (fraction <= 6.5){ niceFraction = 6;} 
        	else if (fraction <= 7) {niceFraction = 6.5;} 
        	else if (fraction <= 7.5) {niceFraction = 7;} 
        	else if (fraction <= 8) {niceFraction = 7.5;} 
        	else if (fraction <= 8.5) {niceFraction = 8;} 
        	else if (fraction <= 9) {niceFraction = 8.5;} 
        	else if (fraction <= 9.5) {niceFraction = 9;}
            else { niceFraction = 10;}
        }  else if (fraction <= 1) { niceFraction = 1;}
        	else if (fraction <= 1.5) { niceFraction = 1.5;}
        	else if (fraction <= 2) {niceFraction = 2;} 
        	else if (fraction <= 2.5) {niceFraction = 2.5;} 
        	else if (fraction <= 3) {niceFraction = 3;}
        	else if (fraction <= 3.5) {niceFraction = 3.5;} 
        	else if (fraction <= 4) {niceFraction = 4;} 
        	else if (fraction <= 4.5) {niceFraction = 4.5;} 
        	else if (fraction <= 5) {niceFraction = 5;} 
        	else if (fraction <= 5.5) {niceFraction = 5.5;} 
        	else if (fraction <= 6) {niceFraction = 6;} 
        	else if (fraction <= 6.5) {niceFraction = 6.5;} 
        	else if (fraction <= 7) {niceFraction = 7;}  
        	else if (fraction <= 7.5) {niceFraction = 7.5;} 
        	else if (fraction <= 8) {niceFraction = 8;} 
        	else if (fraction <= 8.5) {niceFraction = 8.5;} 
        	else if (fraction <= 9) {niceFraction = 9;} 
        	else if (fraction <= 9.5) {niceFraction = 9.5;}
        	else {  niceFraction = 10;}

        double dDel = Math.pow(10, exponent);
        dDel = niceFraction * Math.pow(10, exponent);

        return dDel;
    }

    /**
     * Sets the minimum and maximum data points for the axis.
     *
     * @param minPoint the minimum data point on the axis
     * @param maxPoint the maximum data point on the axis
     */
    public void setMinMaxPoints(double minPoint, double maxPoint) {
    	// Points are divided by scaleFactor before the comparison, so dataChenged reports changes
    	// in the scaled bounds.
    	double newMinPoint = minPoint/this.scaleFactor;
        double newMaxPoint = maxPoint/this.scaleFactor;
    	
        dataChenged = this.minPoint != newMinPoint || this.maxPoint != newMaxPoint;
        this.minPoint = newMinPoint;
        this.maxPoint = newMaxPoint;
        calculate();
    }

    /**
     * Sets maximum number of tick marks
     * we're looking to achieve.
     *
     * @param maxTicks the maximum number of tick marks for the axis
     */
    public void setMaxTicks(int maxTicks) {
        // maxTicks must exceed 1, since calculate divides by maxTicks-1.
        this.maxTicks = maxTicks;
        calculate();
    }

    /**
     * Spacing of 1 or more needs 0 decimals; 0.05 gives log10 -1.3, floor -2, so 2 decimals.
     */
    public int decimals() {
    	double logTickX = Math.log10(tickSpacing);
    	if (logTickX >= 0) return 0;
    	return (int) (Math.abs(Math.floor(logTickX)));
    }
    /**
     * Returns the maximum number of tick marks
     * we're looking to achieve
     *
     * @return the maximum number of tick marks for the axis
     */
    public int getMaxTicks() {
        return maxTicks;
    }

    /**
     * Returns the "nice" rounded lower bound of the data range.
     *
     * @return rounded lower bound
     */
    public double getNiceMin() {
        return niceMin;
    }

    /**
     * Sets the "nice" rounded lower bound of the data range.
     *
     * @param niceMin rounded lower bound
     */
    private void setNiceMin(double niceMin) {
        this.niceMin = niceMin;
    }

    /**
     * Returns the "nice" rounded upper bound of the data range.
     *
     * @return rounded upper bound
     */
    public double getNiceMax() {
        return niceMax;
    }

    /**
     * Sets the "nice" rounded upper bound of the data range.
     *
     * @param niceMax rounded upper bound
     */
    private void setNiceMax(double niceMax) {
        this.niceMax = niceMax;
    }

    /**
     * Returns the "nice" range.
     *
     * @return range
     */
    public double getNiceRange() {
        return range;
    }
    
    /**
     * Returns the "nice" tick spacing.
     *
     * @return tick spacing
     */
    public double getTickSpacing() {
        return tickSpacing;
    }
    
    /**
     * Sets the "nice" tick spacing.
     *
     * @param tickSpacing tick spacing
     */
    private void setTickSpacing(double tickSpacing) {
        this.tickSpacing = tickSpacing;
    }

	/**
	 * Picks the largest power of 1000 up to 10^12 not above dataMax, e.g. 2,500,000 gives
	 * 1,000,000; it takes effect on the next setMinMaxPoints.
	 */
	public double setNiceScaleFactorFromMax(double dataMax) {
		if (dataMax >= (1000L*1000L*1000L*1000L)) {
			this.scaleFactor = (1000L*1000L*1000L*1000L);
        
		}else if (dataMax >= (1000L*1000L*1000L)) {
			this.scaleFactor = 1000L*1000L*1000L;
		}else if (dataMax >= (1000L*1000L)) {
			this.scaleFactor = (1000L*1000L);
		}else if (dataMax >= 1000L) {
			this.scaleFactor = 1000L;	
		}else this.scaleFactor = 1.0D;
      	return this.scaleFactor;
	}
	public boolean isUseRawValues() {
		return useRawValues;
	}
	/**
	 * Does not recalculate; takes effect on the next setMinMaxPoints or setMaxTicks.
	 */
	public void setUseRawValues(boolean rawValues) {
		this.useRawValues = rawValues;
	}

	
}
