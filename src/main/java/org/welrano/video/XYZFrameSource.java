/*
 * Loads a text file with one x y z triple per line, laid out as a regular x/y grid, into a single
 * 16-bit height image. readFile runs the steps in order: readFloats parses the lines, findNumberXY
 * counts rows and columns, and findSpacingXY checks that neighbours are evenly spaced. Each
 * vertex's z is then scaled into the pixel placed by its x and y. The result is kept in still,
 * which every getter dereferences, so the getters work only between a successful open and close;
 * getFrame returns that one frame for any time.
 */
package org.welrano.video;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import org.welrano.collections.FloatList;
import org.welrano.math.Vector3Df;
import org.welrano.rcp.IDUtilities;
import org.welrano.rcp.Log;
import org.welrano.util.TextUtilities;

public class XYZFrameSource implements IStillFrameSource, IMetaDataFrameSource {

	/**
	 * Pairs the decoded frame with the metadata map that getMetadata hands out.
	 */
	public static class Still {
		Frame frame;
		Map<String, String> metadata;

		public Still(Frame frame, Map<String, String> metadata) {
			this.frame = frame;
			this.metadata = metadata;
		}
	}

	private static final Log log = Activator.getDefault().log;

	private Still still;

	private double merit;

	private static final String INCORRECT_FORMAT = I18N.FORMAT_IS_INCORRECT_I_E_THERE_IS_AT_LEAST_ON_LINE_THAT_DOES_NOT_CONTAIN_THREE_SEPARATED_FLOAT_VALUES
			.value();
	private static final String INCORRECT_ROWS = I18N.ROWS_ARE_INCORRECT_I_E_THE_NUMBER_OF_COLUMNS_IS_NOT_EQUAL_FOR_ALL_ROWS
			.value();
	private static final String INCORRECT_SPACING = I18N.SPACING_IS_INCORRECT_I_E_THE_VERTICES_ARE_NOT_ORDERED_WITH_EQUAL_SPACES_IN_BETWEEN
			.value();

	private static final float EPS = 0.1f;

	@Override
	public void open(File file) throws IOException {
		open(new FileReader(file));
	}

	@Override
	public void open(InputStream stream, String extension) throws IOException {
		open(new InputStreamReader(stream));
	}

	/**
	 * Closing the wrapped reader in finally releases the file even when readFile throws.
	 */
	private void open(Reader stream) throws IOException {
		BufferedReader reader = new BufferedReader(stream);
		try {
			still = readFile(reader);
		} finally {
			stream.close();
		}
	}

	private static Still readFile(BufferedReader reader) throws IOException {
		float[] values = readFloats(reader);
		if (values == null) {
			throw error(INCORRECT_FORMAT);
		}
		int[] dim = findNumberXY(values);
		if (dim == null) {
			throw error(INCORRECT_ROWS);
		}
		float[] spacing = findSpacingXY(values, dim);
		if (spacing == null) {
			throw error(INCORRECT_SPACING);
		}
		Vector3Df min = new Vector3Df(Float.MAX_VALUE, Float.MAX_VALUE,
				Float.MAX_VALUE);
		Vector3Df max = new Vector3Df(-Float.MAX_VALUE, -Float.MAX_VALUE,
				-Float.MAX_VALUE);
		for (int i = 0; i < values.length; i += 3) {
			for (int j = 0; j < 3; j++) {
				min.c[j] = Math.min(min.c[j], values[i + j]);
				max.c[j] = Math.max(max.c[j], values[i + j]);
			}
		}
		// Equal y in the first two vertices means rows run along x, so dim already is {x count, y
		// count}; otherwise rows run along y and both pairs are swapped. Either way mdim and
		// mspacing end up ordered {along x, along y}.
		boolean rotated = values[1] == values[4];
		int[] mdim = new int[] { rotated ? dim[0] : dim[1],
				rotated ? dim[1] : dim[0] };
		float[] mspacing = new float[] { rotated ? spacing[0] : spacing[1],
				rotated ? spacing[1] : spacing[0] };
		// Each vertex takes two bytes, so 3 floats give one short. For example, 12 floats make 4
		// pixels in 8 bytes, low byte first as in every Grey16Frame.
		ByteBuffer pixels = ByteBuffer.allocate(2 * values.length / 3).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < values.length; i += 3) {
			// The column grows with x, while the row is flipped so the largest y lands in row 0.
			// Example: y spacing 1, y from 0 to 2 and mdim[1] = 3 put y = 2 in row 0 and y = 0 in
			// row 2.
			int ix = Math.round((values[i] - min.c[0]) / mspacing[0]);
			int iy = mdim[1] - 1
					- Math.round((values[i + 1] - min.c[1]) / mspacing[1]);
			// Z is scaled to 0..65535. If all z are equal, the divisor is zero and the result is
			// NaN, which casts to 0.
			int z = (int) ((values[i + 2] - min.c[2]) / (max.c[2] - min.c[2]) * 65535.0f);
			pixels.putShort(2 * (iy * mdim[0] + ix), (short) (z & 0xffff));
		}
		Grey16Frame frame = new Grey16Frame(mdim[0], mdim[1], 1, pixels);
		frame.originalMinMax = new float[] { min.c[2], max.c[2] };
		Map<String, String> metadata = new HashMap<String, String>();
		metadata.put(StillFrameSource.RANGE_MIN, Float.toString(min.c[2]));
		metadata.put(StillFrameSource.RANGE_MAX, Float.toString(max.c[2]));
		// Offsets are the centre of the x/y bounds. The y offset is stored negated under OFF_Z.
		metadata.put(OFF_X, Float.toString(.5f * (min.c[0] + max.c[0])));
		metadata.put(OFF_Z, Float.toString(-.5f * (min.c[1] + max.c[1])));
		metadata.put(SIZE_X, Float.toString(max.c[0] - min.c[0]));
		metadata.put(SIZE_Z, Float.toString(max.c[1] - min.c[1]));
		return new Still(frame, metadata);
	}

	/**
	 * Logs the message and returns the exception rather than throwing it, so callers write throw
	 * error(...) and the compiler sees the branch end.
	 */
	private static IOException error(String msg) {
		log.severe(msg);
		return new IOException(msg);
	}

	@Override
	public void close() throws IOException {
		still = null;
	}

	@Override
	public int getDimI() {
		return still.frame.dimI;
	}

	@Override
	public int getDimJ() {
		return still.frame.dimJ;
	}

	@Override
	public int getDimK() {
		return still.frame.dimK;
	}

	@Override
	public Frame getFrame(double time) throws IOException {
		return still.frame;
	}

	@Override
	public int getNominalLengthInMillis() {
		return 0;
	}

	@Override
	public float getNominalFramesPerSecond() {
		return 0;
	}

	@Override
	public String getId() {
		return IDUtilities.id(XYZFrameSource.class);
	}

	@Override
	public boolean hasMetaDataSupport() {
		return true;
	}

	@Override
	public Map<String, String> getMetadata() {
		return still.metadata;
	}

	/**
	 * Returns null as soon as a line does not split into exactly three tokens; a token that is not
	 * a number makes parseFloat throw NumberFormatException instead.
	 */
	private static float[] readFloats(BufferedReader reader) throws IOException {
		FloatList list = new FloatList();
		String line = reader.readLine();
		while (line != null) {
			String[] xyz = TextUtilities.tokens(line.trim());
			if (xyz.length != 3)
				return null;
			list.add(Float.parseFloat(xyz[0]));
			list.add(Float.parseFloat(xyz[1]));
			list.add(Float.parseFloat(xyz[2]));
			line = reader.readLine();
		}
		assert list.size() % 3 == 0;
		return list.toSimpleArray();
	}

	/**
	 * Returns {cols, rows}. A row is a run of vertices sharing the coordinate that the first two
	 * vertices share, and every run must have the same length. Example: x = 0,0,0,1,1,1 with y =
	 * 0,1,2,0,1,2 repeats x, giving two runs of 3 and the result {3, 2}.
	 */
	private static int[] findNumberXY(float[] values) {
		final int n = values.length / 3;
		if (n < 4)
			return null;
		boolean xrepeated = values[0] == values[3];
		boolean yrepeated = values[1] == values[4];
		if (xrepeated && yrepeated)
			return null;
		if (!xrepeated && !yrepeated)
			return null; // rotated grid is not supported
		final int rowidx = xrepeated ? 0 : 1;
		int rows = 0;
		int cols = -1;
		int col = 0;
		for (int i = 0; i < n; i++) {
			col++;
			// A run ends at the last vertex or where the row coordinate differs from the next
			// vertex's.
			if (i == n - 1 || values[3 * (i + 1) + rowidx] != values[3 * i + rowidx]) {
				rows++;
				if (cols != -1 && cols != col) {
					return null;
				}
				cols = col;
				col = 0;
			}
		}
		assert rows > 1 && cols > 1;
		return new int[] { cols, rows };
	}

	/**
	 * The reference spacings are the squared distances from vertex 0 to vertex 1, along a row, and
	 * to vertex mdim[0], the first of the next row. Every cell's two edges must match them within
	 * EPS, compared on squared values: spacing 2 against 2.03 squares to 4 against 4.12 and fails.
	 * The roots are taken only after all checks pass.
	 */
	private static float[] findSpacingXY(float[] values, int[] mdim) {
		float[] spacing = new float[] { dist2(values, 0, 1),
				dist2(values, 0, mdim[0]) };
		for (int i = 0; i < mdim[0] - 1; i++) {
			for (int j = 0; j < mdim[1] - 1; j++) {
				int idx = mdim[0] * j + i;
				int ix = idx + 1;
				int iy = idx + mdim[0];
				if (Math.abs(dist2(values, idx, ix) - spacing[0]) > EPS)
					return null;
				if (Math.abs(dist2(values, idx, iy) - spacing[1]) > EPS)
					return null;
			}
		}
		spacing[0] = (float) Math.sqrt(spacing[0]);
		spacing[1] = (float) Math.sqrt(spacing[1]);
		return spacing;
	}

	/**
	 * Squared distance in the x/y plane only; z is ignored.
	 */
	private static final float dist2(float[] values, int idx0, int idx1) {
		float dx = values[3 * idx0] - values[3 * idx1];
		float dy = values[3 * idx0 + 1] - values[3 * idx1 + 1];
		return dx * dx + dy * dy;
	}

	@Override
	public double getMerit() {
		return merit;
	}

	@Override
	public void setMerit(double merit) {
		this.merit = merit;
	}

	@Override
	public IFrameSource newSourceInstance() {
		return new XYZFrameSource();
	}

}
