/*
 * Converts coordinates between the system frame and the national survey frame using offset tables
 * for longitude and latitude. The tables are read once from a stream into the shared static X and
 * Y arrays when getInstance first builds the single instance. s2c adds the offset interpolated
 * from four grid corners and c2s subtracts it, each over ten refinement passes. Points outside the
 * table's area come back unchanged.
 */
package com.zenvotec.passenger.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

public class ModifyOffset {
	private static ModifyOffset modifyOffset;
	/**
	 * 297000 entries fill a grid 660 columns wide, so 450 rows, with 0.1-degree steps starting at
	 * 72 longitude and 10 latitude.
	 */
	static double[] X = new double[297000];
	static double[] Y = new double[297000];

	private ModifyOffset(InputStream is) throws IOException {
		init(is);
	}

	/**
	 * Only the first call reads its stream; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static synchronized ModifyOffset getInstance(InputStream is)
			throws IOException {
		if (modifyOffset == null) {
			modifyOffset = new ModifyOffset(is);
		}
		return modifyOffset;
	}

	public void init(InputStream is) throws IOException {
		ObjectInputStream in = new ObjectInputStream(is);
		int i = 0;
		try{
		// Ints alternate X then Y: even i fills X[i/2] and odd i fills Y[(i-1)/2], each scaled by
		// 1e-5.
		while (in.available() > 0) {
			if ((i & 1) == 1) {
				Y[i - 1 >> 1] = in.readInt() / 100000.0D;
			} else {
				X[i >> 1] = in.readInt() / 100000.0D;
			}
			i++;
		}
		}finally{
			// Closing the object stream also closes the caller's stream.
			if (in!=null)
				in.close();
		}
	}

	// 加偏差，系统坐标->国测局坐标
	public PointDouble s2c(PointDouble p) {
		int k = 10;
		double Xt = p.lon;
		double Yt = p.lat;
		// Each pass recomputes the estimate from the offset interpolated at the previous estimate.
		while (k-- > 0) {
			if ((Xt < 72 - 0.0011) || (Xt > 137.8998) || (Yt < 10 - 0.0003)
					|| (Yt > 54.8996)) {
				return p;
			}
			// Grid cell and fractional position inside it: longitude 116.35 gives x = 443 and x1 =
			// 0.5.
			int x = (int) (10 * (Xt - 72));
			int y = (int) (10 * (Yt - 10));

			double x1 = (Xt - 72 - 0.1 * x) * 10;
			double y1 = (Yt - 10 - 0.1 * y) * 10;

			double x2 = Xt;
			// Bilinear weights (1-x1)(1-y1), x1(1-y1), x1*y1 and (1-x1)y1 apply to the cell's four
			// corners, with a row stride of 660.
			Xt = (x2 + p.lon + (1 - x1) * (1 - y1) * X[y * 660 + x]
					+ (1 - y1) * x1 * X[y * 660 + x + 1]
					+ x1 * y1 * X[(y + 1) * 660 + x + 1]
					+ (1 - x1) * y1 * X[(y + 1) * 660 + x] - Xt) / 2;

			double y2 = Yt;
			Yt = (y2 + p.lat + (1 - x1) * (1 - y1) * Y[y * 660 + x]
					+ (1 - y1) * x1 * Y[y * 660 + x + 1]
					+ x1 * y1 * Y[(y + 1) * 660 + x + 1]
					+ (1 - x1) * y1 * Y[(y + 1) * 660 + x] - Yt) / 2;
		}
		p = new PointDouble(Yt, Xt);

		return p;
	}

	// 减偏差，国测局坐标->系统坐标
	public PointDouble c2s(PointDouble p) {
		int k = 10;
		double Xt = p.lon;
		double Yt = p.lat;
		while (k-- > 0) {
			if ((Xt < 72 - 0.0011) || (Xt > 137.8998) || (Yt < 10 - 0.0003)
					|| (Yt > 54.8996))
				return p;
			int x = (int) (10 * (Xt - 72));
			int y = (int) (10 * (Yt - 10));

			double x1 = (Xt - 72 - 0.1 * x) * 10;
			double y1 = (Yt - 10 - 0.1 * y) * 10;

			// Subtracts the interpolated offset at the current estimate from the input plus
			// estimate, then averages with the estimate.
			double x2 = p.lon + Xt - (1 - x1) * (1 - y1) * X[y * 660 + x] - (1 - y1)
					* x1 * X[y * 660 + x + 1] - x1 * y1
					* X[(y + 1) * 660 + x + 1] - (1 - x1) * y1
					* X[(y + 1) * 660 + x];
			Xt = (Xt + x2) / 2;

			double y2 = p.lat + Yt - (1 - x1) * (1 - y1) * Y[y * 660 + x] - (1 - y1)
					* x1 * Y[y * 660 + x + 1] - x1 * y1
					* Y[(y + 1) * 660 + x + 1] - (1 - x1) * y1
					* Y[(y + 1) * 660 + x];
			Yt = (Yt + y2) / 2;
		}
		p = new PointDouble(Yt, Xt);
		return p;
	}

}
