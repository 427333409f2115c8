/*
 * Builds a reference model of squat repetitions from a text file of joint angles and scores new
 * recordings against it. Angle columns are divided by 180, the calf and thigh series each go
 * through markStableSegments, and stretches flagged in both series become sample arrays.
 * ActionSquat.init loads the reference file into a shared static instance. Another instance then
 * calls loadFile on its own recording and then analyze. analyze compares each of its segments with
 * every reference segment by dtwDistance and checks them against fixed angle bounds, and results
 * are read with isActionStandard or getAnalysisResult.
 */
package com.midalio.commonutils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;

public class CommonUtils {

	/**
	 * Dynamic time warping: DTW[i][j] is the cheapest cost of aligning the first i values of s1
	 * with the first j of s2. Each cell adds the squared difference to the smallest of its left,
	 * upper and diagonal neighbours. Example: {0,1} against {0,1,1} gives 0, because the final 1
	 * of s2 aligns with the same 1 of s1.
	 */
	static double dtwDistance(double[] s1, double[] s2){
		int n = s1.length;
		int m = s2.length;

		int inf = 100000000;

		double DTW[][] = new double[n+1][m+1];

		// The large border values force every alignment to start at DTW[0][0]. If exactly one
		// input is empty, the result is this border value, 100000000; two empty inputs give 0.
		for(int i=1;i<=n;i++) DTW[i][0] = inf;
		for(int i=1;i<=m;i++) DTW[0][i] = inf;
		DTW[0][0] = 0;

		for(int i=1;i<=n;i++){
			for(int j=1;j<=m;j++){
				// Square of the Euclidean distance
				double cost = (s1[i-1]-s2[j-1])*(s1[i-1]-s2[j-1]);
				DTW[i][j] = cost + Math.min(Math.min(DTW[i-1][j],DTW[i][j-1]),DTW[i-1][j-1]);
			}
		}
		return DTW[n][m];
	}

	/**
	 * values holds one scaled angle per reading; flags is rebuilt by markStableSegments with the
	 * same length, true where a segment was marked.
	 */
	static class Series{
		Double[] values;
		Boolean[] flags;
	}

	/**
	 * The band is exclusive on both ends; minStartRun in-band readings open the search and
	 * minEndRun in-band readings close each segment.
	 */
	static class SignalConfig{
		int minStartRun = 20;
		int minEndRun = 20;
		double upper;
		double lower;
		
		SignalConfig(double upper, double lower){
			this.upper = upper;
			this.lower = lower;
		}
	}

	
	// Missing test if input data has wrong size.	
	static boolean markStableSegments(	Series series, 
										SignalConfig config,
										int min_length_threshold){
		
		// Marks excursions out of the band that lie between in-band rests. After minStartRun
		// in-band readings, each later exit from the band starts a candidate at the first
		// out-of-band index. The next run of minEndRun in-band readings ends it just before that
		// run. Example with 20/20 and threshold 30: in band at 0..19, leaving at 20, back in band
		// at 70..89 ends at 89-20=69, and 69 >= 20+30 flags 20..69.
		Double[] values = series.values;					
		int values_size = values.length;

		// Flags are recreated on every call, so earlier marks on this series are dropped; the
		// method always returns true.
		series.flags = new Boolean[values_size];
		Arrays.fill(series.flags, Boolean.FALSE);
		
		int nConsecutiveCount = 0;
		boolean MARK = false;
		boolean REENTRY = false;
		int nMarkStart = 0, nMarkEnd = 0;

		for(int i=0; i<values_size; i++){
			
			// (Re-)count inner value to nConsecutiveCount.
			nConsecutiveCount = (values[i] < config.upper && values[i] > config.lower)
								? nConsecutiveCount + 1 
								: 0;

			// Start Finding Segment 
			if(!MARK){

				// Find start
				if(nConsecutiveCount >= config.minStartRun){
					MARK = true;
					// Resetting the count stops the opening run from also closing a segment;
					// REENTRY then waits for the first reading outside the band.
					nConsecutiveCount = 0;
					REENTRY = true;
				}

			// Now find end of segment
			} else {

				if(REENTRY){
					if(nConsecutiveCount == 0){
						
						REENTRY = false;
						nMarkStart = i;
			
					}
				}
				
				if(!REENTRY && nConsecutiveCount >= config.minEndRun){
					
					// nConsecutiveCount readings ending at i are in band, so i minus the count is
					// the last reading before that run.
					nMarkEnd = i - nConsecutiveCount;
					
					// Candidates spanning fewer than min_length_threshold+1 readings are left
					// unflagged.
					if(nMarkEnd >= nMarkStart +min_length_threshold){
						// Segment, Extreme length
						for(int j=nMarkStart; j<=nMarkEnd; j++){
							series.flags[j] = true;
						}
					}
					
					// The in-band count keeps growing, so no new candidate starts until a reading
					// leaves the band again.
					REENTRY = true;
				}
					
			}		
		}

		return true;
	}

	public static class ActionSquat{

		/**
		 * Values are angles divided by 180, so the calf band is strictly between -90 and -60
		 * degrees and the thigh band strictly between -90 and -75 degrees.
		 */
		private static final SignalConfig	calfConfig			= new SignalConfig(-0.3333333333333333, -0.5);
		private static final SignalConfig	thighConfig			= new SignalConfig(-0.4166666666666667, -0.5);

		private ArrayList<double[]>			calfSamples;
		private ArrayList<double[]>			thighSamples;

		/**
		 * Reference model shared by all instances; set by init only after its file loads, and read
		 * by analyze.
		 */
		private static ActionSquat			instance;
		private AnalysisResult[]			results;

		/**
		 * md_calf and md_thigh are the smallest DTW distances to any reference segment; bStandard
		 * can only be true when bValid is.
		 */
		public class AnalysisResult{
			public double					md_calf;
			public double					md_thigh;
			public boolean					bValid;
			public boolean					bStandard;
		};
		
		/**
		 * analyze needs both conditions: init has succeeded, and this object has its own segment
		 * lists loaded.
		 */
		private boolean isModelLoaded(){
			if(instance == null){
				return false;
			}
			else if(calfSamples == null || thighSamples == null){
				return false;
			}
			
			return true;
		}
		
		// Pre-Loaded: Squat Model
		public static boolean init( String runningPath ){

			ActionSquat actionSquat = new ActionSquat();
			// runningPath is joined to the file name without a separator, so it must already end
			// with one.
			boolean bStatus = actionSquat.loadFile(runningPath + "model_squat.txt");
			if(bStatus == false){ return false;	}

			// instance is replaced only after a successful load, so a failed call keeps any
			// earlier model.
			instance = actionSquat;
			return true;
		}

		/**
		 * Only lines with at least six space-separated tokens are used: token 1 is the calf angle
		 * and token 4 the thigh angle, both divided by 180. Both are parsed before either is
		 * added, so the lists stay equal in length. A line that fails to parse is skipped after
		 * printing its trace. A file that cannot be opened or read returns false.
		 */
		private boolean readSampleFile(	String fileName, 
										ArrayList<Double> calfDegreeInput, 
										ArrayList<Double> thighDegreeInput){
			
			if(calfDegreeInput == null || thighDegreeInput == null){
				return false;
			}
			
			calfDegreeInput.clear();
			thighDegreeInput.clear();
			
			try{
				FileInputStream inputStream = new FileInputStream(fileName);
				Scanner scanner = new Scanner(inputStream);
				
				while(scanner.hasNext()){
					String line = scanner.nextLine();
					String [] tokens = line.split(" ");
					
					if(tokens.length >= 6 ){

						try{
							double dbCalfDegree = Double.parseDouble(tokens[1]);
							double dbThighDegree = Double.parseDouble(tokens[4]);
							calfDegreeInput.add(dbCalfDegree/180);
							thighDegreeInput.add(dbThighDegree/180);
				 			
						}catch(NumberFormatException e){
							e.printStackTrace();
						}
						
					} 
				}
				
				scanner.close();
				inputStream.close();

			}catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}

		// File Loading for training
		public boolean loadFile(String fileName){
			
			// Cleared first so that a failed load leaves isModelLoaded false for this object.
			calfSamples = null;
			thighSamples = null;
			
			ArrayList<double[]>realCalfSamples = new ArrayList<double[]>();
			ArrayList<double[]>realThighSamples = new ArrayList<double[]>();
			
			Series seriesCalfDegree = new Series();
			Series seriesThighDegree = new Series();
			
			ArrayList<Double> calfDegreeInput = new ArrayList<Double>();
			ArrayList<Double> thighDegreeInput = new ArrayList<Double>();

			if(!readSampleFile(fileName, calfDegreeInput, thighDegreeInput)){
				return false;
			}
			if(calfDegreeInput.size() != thighDegreeInput.size()){
				return false;
			}
						
			final int LENGTH_THRESHOLD = 30;
			int size = calfDegreeInput.size();
			seriesCalfDegree.values = calfDegreeInput.toArray(new Double[size]);
			seriesThighDegree.values = thighDegreeInput.toArray(new Double[size]);
			markStableSegments(seriesCalfDegree, calfConfig, LENGTH_THRESHOLD);			
			markStableSegments(seriesThighDegree, thighConfig, LENGTH_THRESHOLD);			

			
			int len = 0;
			int i_start = 0, i_end = 0;
			
			// Stable Segment Checker
			for(int i=0; i<size; i++){
				// i_start is the last index not flagged in both series, and i_end is the last
				// index flagged in both. A run is emitted only when a later index breaks it, so a
				// run lasting to the final reading is not kept.
				if(seriesCalfDegree.flags[i] == true && 
						seriesThighDegree.flags[i] == true){
					i_end = i;
				}
				else{
					
					// End Stable Segment and Start New Segment
					if(i_end >= i_start+LENGTH_THRESHOLD){
						// i_start is the last non-stable index, so the segment begins after it.
						len = i_end-i_start;
						
						// len = i_end - i_start covers indices i_start+1 through i_end; e.g.
						// i_start 10 with both flagged at 11..50 gives len 40, copied from 11..50.
						double[] calf = new double[len];
						double[] thigh = new double[len];

						// Copy data to real samples
						for(int j=0; j<len; j++){
							calf[j] = seriesCalfDegree.values[j+i_start+1];
							thigh[j] = seriesThighDegree.values[j+i_start+1];
						}

						realCalfSamples.add(calf);
						realThighSamples.add(thigh);
					}
					
					// Both indices move to the breaking reading so the next run is measured from
					// it.
					i_end = i;
					i_start = i;
				}
			}

			calfSamples = realCalfSamples;
			thighSamples = realThighSamples;
			return true;
		}

		// Query stable segment counts
		public int	getActionsCount(){
			// loadFile adds calf and thigh arrays in pairs, so the two sizes match.
			return Math.min(calfSamples.size(), thighSamples.size());		
		}
		
		public void analyze(){
			
			// Cleared first so that if the check below throws, isActionStandard and
			// getAnalysisResult throw IllegalStateException.
			results = null;
			
			if(!isModelLoaded()){
				throw new IllegalStateException("init() not called or not data loaded yet.");
			}
			
			int model_size = instance.getActionsCount();
			ArrayList<double[]> model_calfSamples = instance.calfSamples;
			ArrayList<double[]> model_thighSamples = instance.thighSamples;
			
			// On angles divided by 180, these bounds allow calf angles from -90 to 9 degrees and
			// thigh angles from -90 to -58 degrees.
			final double CALF_UPPER_BOUND = 0.05;
			final double CALF_LOWER_BOUND = -0.5;
			
			final double THIGH_UPPER_BOUND = -0.32222222222222224;
			final double THIGH_LOWER_BOUND = -0.5;
			
			final double THRESHOLD = 1.0;
			
			int action_size = getActionsCount();
			AnalysisResult[] analysis = new AnalysisResult[action_size];

			for(int i=0; i<action_size; i++){			
				double[] calfSample = calfSamples.get(i);
				double[] thighSample = thighSamples.get(i);
				
				// Start at the same large value dtwDistance uses; with an empty reference model
				// both stay there and the action is invalid.
				double calf_distance = 100000000;
				double thigh_distance = 100000000;	
				double distance = 0.0f;
				
				for(int iReference = 0; iReference < model_size; iReference++){
					
					double[] CalfReference = model_calfSamples.get(iReference);
					double[] ThighReference = model_thighSamples.get(iReference);
					
					distance = dtwDistance(CalfReference, calfSample);
					calf_distance = Math.min(distance, calf_distance);
					
					distance = dtwDistance(ThighReference, thighSample);
					thigh_distance = Math.min(distance, thigh_distance);
				}
				
				// The closest calf reference and the closest thigh reference can be different
				// segments; each must be below THRESHOLD.
				boolean bValid = (calf_distance<THRESHOLD && thigh_distance < THRESHOLD);
				
				// Only a valid action can be standard
				boolean bStandardAction = bValid;
				
				int sampleCount = calfSample.length;

				
				// Calf & Thigh size should be equal
				if(bValid){
					// loadFile copies the calf and thigh arrays of one segment with the same
					// length, so indexing both by j stays in range.
					for(int j=0; j<sampleCount; j++){
						
						//valid if degree in boundary
						if(calfSample[j] < CALF_LOWER_BOUND ||
							calfSample[j] > CALF_UPPER_BOUND ||
							thighSample[j] < THIGH_LOWER_BOUND ||
							thighSample[j] > THIGH_UPPER_BOUND){
		
								bStandardAction = false; 
								break;
						}
					}
				}

				analysis[i] = new AnalysisResult();
				analysis[i].md_calf = calf_distance;
				analysis[i].md_thigh = thigh_distance;
				analysis[i].bValid = bValid;
				analysis[i].bStandard = bStandardAction;
			}
			
			results = analysis;
		}
		
		// Exception: IllegalState if analyze() might not excuted really.
		// Exception: IndexOutOfBound if index > action counts.
		public boolean isActionStandard(int index){
			if(results == null){
				throw new IllegalStateException("analyze() may not executed properly.");
			}

			// An index outside the array raises ArrayIndexOutOfBoundsException, a subclass of
			// IndexOutOfBoundsException, at this access.
			AnalysisResult v = results[index];
			if(v != null){
				return v.bStandard;
			}
			else{
				throw new IndexOutOfBoundsException();
			}
		}

		// Exception: IllegalState if analyze() might not excuted really.
		// Exception: IndexOutOfBound if index > action counts.
		public AnalysisResult getAnalysisResult(int index){
			if(results == null){
				throw new IllegalStateException("analyze() may not executed properly.");
			}
			// Returns the stored object itself, so caller changes are seen by later calls until
			// analyze runs again.
			AnalysisResult result = results[index];
			if(result != null){
				return result;
			}
			else{
				throw new IndexOutOfBoundsException();
			}
		}
	};
}
