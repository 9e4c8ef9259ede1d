package dataSource;

import src.com.quarch.utils.DebugUtil;

/**
 * Running min, max, mean and RMS over successive buffers. Each call to calcStats extends the
 * previous results rather than replacing them.
 */
public class BufferDataStats
{
  public double min;
  public double calculatedMax;
  public double max;
  public boolean isPreSet = false;

  private boolean isEmpty;
  private boolean isCalcComplete = false;
  private long count;
  private double total;
  private double totalSq;

  //Zero actually not optimal as a default min and max.
  public BufferDataStats()
  {
    clearStats();
  }

  //if used this way, presets the max and min and applies to all subsequent data.
  public BufferDataStats(double limitMin, double limitMax)
  {
    // The limits are written after clearStats, so they seed the first non-empty call's else branch
    // only once isEmpty is false.
    clearStats();
    min = limitMin;
    max = limitMax;
  }

  /**
   * Resets the sums and the first-call flag only. min, max and the measured extremes keep their
   * values.
   */
  public void clearStats()
  {
    //zero default or sensible last?
    isEmpty = true;
    setCalcComplete(false);
    count = 0;
    total = 0;
    totalSq = 0;
  }

  //mutex on everything lest sample mods interfere implicitly
  synchronized public void calcStats(double []data, int offset, int len)
  {
    // All three overloads lock the instance so concurrent calls cannot interleave updates to the
    // sums and extremes.
    calculate(data,offset,len);
  }

  //mutex on everything lest sample mods interfere implicitly
  synchronized public void calcStats(double []data, int len)
  {
    calculate(data,0,len);
  }

  //mutex on everything lest sample mods interfere implicitly
  synchronized public void calcStats(double []data)
  {
    calculate(data,0,data.length);
  }

  //Q&D working local versions of class variables min, max
  //We want actual data max and min (measuredDataMax, measuredDataMin)
  //if no data is in range, those will be invalid
  //but if current "wants" a max or min that is valid (ie a predefined max/min is given),
  //  that becomes workingDataMax or workingDataMin
  private double workingDataMin = Double.POSITIVE_INFINITY;
  private double workingDataMax = Double.NEGATIVE_INFINITY;
  private double measuredDataMin = Double.POSITIVE_INFINITY;
  private double measuredDataMax = Double.NEGATIVE_INFINITY;
  

  public double getMeasuredDataMin()
  {
    // Falls back to the working value when no finite datum has been seen, so this can return
    // infinity.
    return (Double.isFinite(measuredDataMin)) ? measuredDataMin : workingDataMin;
  }
  
  public double getMeasuredDataMax()
  {
    return (Double.isFinite(measuredDataMax)) ? measuredDataMax : workingDataMax;
  }
  
  private void setWorkingDataMin(double newDataPoint)
  {
    //check for knocking on infinity's door
    if (Double.isFinite(newDataPoint))
      workingDataMin = newDataPoint;
    else
      newDataPoint=Double.POSITIVE_INFINITY;
  }

  //Make min record of measured data along the way
  private void setWorkingDataMin(double newDataPoint, double currentLimit)
  {
    //check for knocking on infinity's door
    if (Double.isFinite(newDataPoint))
    {
      //measured data smallest value, regardless of "interest"
      this.measuredDataMin = Math.min(newDataPoint, this.measuredDataMin);
      
      //working data smallest value is of interest.
      workingDataMin = Math.min(currentLimit, newDataPoint);
    }
    else
      newDataPoint=Double.POSITIVE_INFINITY;
  }
  
  private void setWorkingDataMax(double newDataPoint)
  {
    //check for knocking on infinity's door
    if (Double.isFinite(newDataPoint))
      workingDataMax = newDataPoint;
    else
      newDataPoint=Double.NEGATIVE_INFINITY;
  }
  
  //Make max record of measured data along the way
  private void setWorkingDataMax(double newDataPoint, double currentLimit)
  {
    //check for knocking on infinity's door
    if (Double.isFinite(newDataPoint))
    {
      //measured data bumper value, regardless of "interest"
      this.measuredDataMax = Math.max(newDataPoint, this.measuredDataMax);
      
      //working data bumper value is of interest
      workingDataMax = Math.max(currentLimit, newDataPoint);
    }
    else
      newDataPoint=Double.NEGATIVE_INFINITY;
  }
  
  /**
   * Returns without any change when data is null, fewer than two elements lie at or after offset,
   * or len is zero or negative.
   */
  private void calculate(double []data, int offset, int len)
  {
    //sensible? check array here?
    if ((data == null) || (data.length - offset < 2) || (len <= 0))
      return;

    //for outside world
    if (isEmpty)
    {
      //set initial max and min to avoid checks in following loop
      setWorkingDataMin(data[offset]);
      setWorkingDataMax(data[offset]);
      isEmpty = false;
    }
    //take in the last set
    else
    {
      //get the previous min and max...
      setWorkingDataMin(min);
      // Carries the previous call's extremes forward. A non-finite min or max is not taken, so the
      // old working value stays.
      setWorkingDataMax(max);
    }
    //set initial max and min?
    if (len == 1)
    {
      //special case as a lone datum
      setWorkingDataMin(data[offset],workingDataMin);
      setWorkingDataMax(data[offset],workingDataMax);

      //stats factors
      addDatum(data[offset]);
    }
    else
    {
      try
      {
        /*
         * optimal for sequential read. 6-7 calcs for two data points. 4 mem RW average
         */
        for (int pIdx=0; pIdx < len-1; pIdx+=2)
        {
          double a = data[offset+pIdx];
          double b = data[offset+pIdx+1];
          // Comparing the pair once sends only the smaller value to the min and the larger to the
          // max. That is three comparisons per two values instead of four. For (5, 2): 2 is tested
          // against min and 5 against max.
          if (a > b)
          {
            setWorkingDataMin(b, workingDataMin);
            setWorkingDataMax(a, workingDataMax);
          }
          else
          {
            setWorkingDataMin(a, workingDataMin);
            setWorkingDataMax(b, workingDataMax);
          }

          //stats factors
          addDatum(a); addDatum(b);
        }
        //and one that did not fit the pairing mode...
        if ((len & 1)== 1)
        {
          // With an odd len, the last element has no partner. For len 5, the pairs are (0,1) and
          // (2,3), then index 4 alone.
          setWorkingDataMin(data[offset+len-1], workingDataMin);
          setWorkingDataMax(data[offset+len-1], workingDataMax);

          //stats factors
          addDatum(data[offset+len-1]);
        }
      }
      catch (ArrayIndexOutOfBoundsException e)
      {
        //len runs past the end of the data
        DebugUtil.debugMsgln(Integer.toString(data.length) + " " + Integer.toString(offset) + " " + Integer.toString(len));
      }
    }
    //Take the data-set max and min for this run through
    min = workingDataMin;
    // calculatedMax always holds the combined max after this call, even when a preset keeps max
    // higher.
    calculatedMax = workingDataMax;

    // With a preset, max never drops below its previous value. Otherwise it is replaced by the
    // combined max.
    if (isPreSet)
    {
      //If the max given is smaller than measured, take the incoming
      //min and max -- ie the measured value. Current measured and previous max we had
      max = Math.max(workingDataMax, max);
    }
    else
      max = workingDataMax;
  }

  
  private void addDatum(double n)
  {
    // Infinite and NaN values are not counted, so they never reach the mean or RMS.
    if ((Double.isFinite(n)))
    {
      count++;
      total += n;
      totalSq += Math.pow(n,2);
    }
  }

  public long getCount()
  {
    return count;
  }
  
  public double getMean()
  {
    // With count zero this is 0/0, which gives NaN. For data 3 and 4, the mean is 3.5.
    return (total/count);
  }

  public double getRMS()
  {
    // For data 3 and 4: sqrt((9+16)/2) = sqrt(12.5), about 3.54. NaN when count is zero.
    return Math.sqrt(totalSq/count);
  }

  public boolean isCalcComplete()
  {
    return isCalcComplete;
  }

  public void setCalcComplete(boolean isCalcComplete)
  {
    this.isCalcComplete = isCalcComplete;
  }
}
