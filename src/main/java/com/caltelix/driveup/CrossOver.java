/*
 * Watches two moving-average series passed to Calculate at sample index z. Each time sma2 crosses
 * beyond sma1 by thresh in the opposite direction to the last crossing, it counts the switch and
 * records the samples elapsed since the previous crossing of the same kind, in upArray or
 * downArray. ProcessUp and ProcessDown reduce those gaps to mean, standard deviation, max and min.
 * checkUp and checkDown then test those summaries against caller limits and return 1 or 0, so they
 * must be called after the matching Process method. Reset returns every field to its starting
 * state.
 */
package com.caltelix.driveup;

import java.util.ArrayList;
import java.util.List;

public class CrossOver
{
	
	
	//THIS METHOD RETURNS THE AVERAGE OF period2 SAMPLES STARTING AT pos2
	double AVG_WALKING(List<Double> myArray,int period2,int pos2)
	{
		double result = 0;
		for (int i = pos2; i < period2+pos2; i++)  
		{
			if (i < 0)
				i = 0;
		    result = result + myArray.get(i);  
		}
		return result/period2;  
	}  
	
	
	//THIS METHOD RETURNS THE STANDARD DEVIATION OF period SAMPLES STARTING AT pos2
	double STD_WALKING(List<Double> myArray,int period,double sma,int pos2)
		{
			// This is the population standard deviation, divided by period rather than period-1.
			// For example, gaps [10, 14] with sma 12 give (4+4)/2 = 4, whose square root is 2.
			double result = 0;
			double sm = sma;
			for (int i = pos2; i < period+pos2; i++)
			{
				if (i < 0)
					i = 0;
			    double square = (myArray.get(i)-sm);  
			    result = result + square*square;  
			}
			return Math.sqrt(result/period);  
		}
	
	
	
	
	
	List<Double> downArray = new ArrayList<Double>();
	List<Double> upArray = new ArrayList<Double>();
	
	double lastDown = 0;
	double lastUp = 0;
	int direction = 0;
	
	int count2 = 0;
	
	double upAvg = 0;
	double upStd = 0;
	double downAvg = 0;
	double downStd = 0;
	
	double upMax = 0;
	double upMin = 0;
	
	double downMax = 0;
	double downMin = 0;
	
	double upArrayCount = 0;
	double downArrayCount = 0;
	
	
	public void Reset()
	{
		downArray = new ArrayList<Double>();
		upArray = new ArrayList<Double>();
		
		lastDown = 0;
		lastUp = 0;
		direction = 0;
		
		count2 = 0;
		
		upAvg = 0;
		upStd = 0;
		downAvg = 0;
		downStd = 0;
		
		upMax = 0;
		upMin = 0;
		
		downMax = 0;
		downMin = 0;
		
		upArrayCount = 0;
		downArrayCount = 0;
	}
	
	
	public double checkUp(double minCount,double lowerSpeed,double upperSpeed,double allowedSTD)
	{
		double ret = 0;
		
		// The tests are written as negations, so a NaN average or deviation fails them. For
		// example, count2 5 ≥ 4, upAvg 20 inside (10, 30), upStd 3 < 5 and upMin 15 ≥ 14 return 1.
		if (!(count2 >= minCount))
			ret = 0;
		else if (!(upAvg > lowerSpeed) || !(upAvg < upperSpeed))
			ret = 0;
		else if (!(upStd < allowedSTD))
			ret = 0;
		else if (upMin < 14)
			ret = 0;
		else
			ret = 1;
		
		return ret;
	}
	
	public double checkDown(double minCount,double lowerSpeed,double upperSpeed,double allowedSTD)
	{
		double ret = 0;
		
		if (!(count2 >= minCount))
			ret = 0;
		else if (!(downAvg > lowerSpeed) || !(downAvg < upperSpeed))
			ret = 0;
		else if (!(downStd < allowedSTD))
			ret = 0;
		else if (downMin < 14)
			ret = 0;
		else
			ret = 1;
		
		return ret;
	}
	
	//COMPUTES AVERAGE, STANDARD DEVIATION, MAX AND MIN OF upArray
	public void ProcessUp()
	{
		// With an empty upArray, the average is 0.0/0, which is NaN, and min and max stay at their
		// start values, so checkUp returns 0.
		upAvg = AVG_WALKING(upArray,upArray.size(),0);
		upStd = STD_WALKING(upArray,upArray.size(),upAvg,0);
		
		double tUpMax = 0;
		// Starting the minimum at 99999 means any recorded gap replaces it; an empty list leaves
		// upMin at 99999 and upMax at 0.
		double tUpMin = 99999;
		
		//FIND MAX AND MIN VALUES
		for (double t : upArray)
		{
			if (t > tUpMax)
				tUpMax = t;
			if (t < tUpMin)
				tUpMin = t;
		}
		
		upMax = tUpMax;
		upMin = tUpMin;
	}
	
	//COMPUTES AVERAGE, STANDARD DEVIATION, MAX AND MIN OF downArray
	public void ProcessDown()
	{
		downAvg = AVG_WALKING(downArray,downArray.size(),0);
		downStd = STD_WALKING(downArray,downArray.size(),downAvg,0);
		
		double tDownMax = 0;
		double tDownMin = 99999;
		
		//FIND MAX AND MIN VALUES
		for (double t : downArray)
		{
			if (t > tDownMax)
				tDownMax = t;
			if (t < tDownMin)
				tDownMin = t;
		}
		
		downMax = tDownMax;
		downMin = tDownMin;
	}
	
	public void Calculate(double thresh,double sma1,double sma2,int z)
    {
		// From the neutral state, the first crossing only sets the direction and the time stamp,
		// without counting. For example, with sma1 50 and thresh 2, sma2 53 exceeds 52 and sets
		// direction 1.
		if (direction == 0)
		{
			if (sma2 < (sma1-thresh))
			{
				direction = -1;
				lastDown = z;
			}
			if (sma2 > (sma1+thresh))
			{
				direction = 1;
				lastUp = z;
			}
		}	
		else if (direction == 1)
    	{
    		//CHECK FOR DOWN
    		if (sma2  <  (sma1-thresh))
    		{
    			direction = -1;
    			count2++;
    			// A lastDown of 0 means no earlier down crossing, so the first one stores no gap.
    			// For example, down crossings at z=40 and z=75 add a gap of 35.
    			if (lastDown != 0)
    			{
    				double dDown = (z - lastDown);
    				downArray.add(dDown);
    			}
    			lastDown = z;
    		}
    		
    	}
    	else if (direction == -1)
    	{
    		//CHECK FOR UP
    		if (sma2 > (sma1 + thresh))
    		{
    			direction = 1;
    			count2++;
    			if (lastUp != 0)
    			{
    				double dUp = (z - lastUp);
    				upArray.add(dUp);
    			}
    			lastUp = z;
    		}
			
    	}
    	
	}

}
