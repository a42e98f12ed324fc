package com.calbevex.gaussApi5_0;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.DoubleBuffer;

/**
 * A real, complex or string matrix, stored in the platform's native byte
 * order with 8 bytes per element. Complex matrices store all real parts
 * first, followed by all imaginary parts.
 */
public class GaussMatrix 
{
    /** An array of zeros, used for padding strings in a matrix. */
    private static byte[] zeroBytes = new byte[8]; 
    static
    {
        for (int i=0; i<zeroBytes.length; i++)
        {
            zeroBytes[i] = (byte)0;
        }
    }
    
    
    /**
     * The bytes holding the matrix data in the format needed for Gauss.
     */
    byte [] gaussNativeBytes = null;
    /**
     * Every constructor except the no-argument one builds these two over gaussNativeBytes right
     * after creating the array.
     */
    ByteBuffer byteBuffer = null;
    DoubleBuffer doubleBuffer = null;
    
    /** Info about the matrix */
    private GaussMatrixInfo matrixInfo;

    /** The byte order used by this platform and this JVM */
    private ByteOrder byteOrder = 
            ByteOrder.nativeOrder();
    /**
     * Constructs a real matrix using the given data values.
     * @param data A rectangular array containing the values for the matrix,
     *  indexed as data[row][column]. All rows must have the same length.
     */
    public GaussMatrix(double [][] data)
    {
        // Every row is checked against the length of row 0, and the first mismatch throws with its
        // row index.
        int rows = data.length;
        int cols = 0;
        if (rows == 0)
        {
            cols = 0;
        }
        else
        {
            cols = data[0].length;
            for (int ii=0; ii<rows; ii++)
            {
                if (data[ii].length != cols)
                {
                    throw new IllegalArgumentException(
                       "All rows must have the same length.  Row:"+ii+
                       " has length " + data[ii].length);
                }
            }
        }
        // Rows that are all empty collapse to a 0x0 matrix. For example, new double[3][0] gives 0
        // rows and 0 columns, which keeps the rule that both or neither dimension is zero.
        if (cols == 0)
        {
            rows = 0;
        }
        // GaussMatrixInfo rejects sizes over the byte limit here, before rows*cols*8 below could
        // overflow an int.
        matrixInfo = new GaussMatrixInfo(rows, cols, false);


        // Layout is row-major with 8 bytes per double. A 2x3 matrix takes 48 bytes, and element
        // [1,2] is double index 5.
        gaussNativeBytes = new byte[rows*cols*8];
        byteBuffer  = 
                ByteBuffer.wrap(gaussNativeBytes);
        // The order is set before asDoubleBuffer is called, so the double view is created with
        // native order.
        byteBuffer.order(byteOrder);
        doubleBuffer = byteBuffer.asDoubleBuffer();
        // Each put advances the view's position, so the rows land one after another.
        for (int ii=0; ii<rows; ii++)
        {
            doubleBuffer.put(data[ii]);
        }
    }
    /**
     * Constructs a complex matrix using the given data values.
     * @param real A rectangular array containing the real values for the
     *  matrix, indexed as real[row][column]. All rows must have the same
     *  length.
     * @param imag The imaginary component of the matrix, indexed as
     *  imag[row][column]. Must have the same dimensions as real.
     */
    public GaussMatrix(double [][] real, double [][] imag)
    {
        int rows = real.length;
        int cols = 0;
        if (rows == 0)
        {
            cols = 0;
        }
        else
        {
            cols = real[0].length;
            for (int ii=0; ii<rows; ii++)
            {
                if (real[ii].length != cols)
                {
                    throw new IllegalArgumentException(
                      "All rows must have the same length.  Real row:"+ii+
                      " has length " + real[ii].length);
                }
            }
        }
        // imag must match real row for row and column for column. It is only checked once real is
        // known to be rectangular.
        if (imag.length != rows)
        {
            throw new IllegalArgumentException(
                "Real and Imag must have the same number of rows.");
        }
        for (int ii=0; ii<rows; ii++)
        {
            if (imag[ii].length != cols)
            {
                throw new IllegalArgumentException(
                  "All rows must have the same length.  Imag row:"+ii+
                  " has length " + imag[ii].length);
            }
        }
        if (cols == 0)
        {
            rows = 0;
        }
        matrixInfo = new GaussMatrixInfo(rows, cols, true);

        // The real block comes first, then the imaginary block. A 2x3 complex matrix takes 96
        // bytes, and its imaginary part starts at double index 6.
        gaussNativeBytes = new byte[2*rows*cols*8];
        byteBuffer =
                ByteBuffer.wrap(gaussNativeBytes);
        byteBuffer.order(byteOrder);
        doubleBuffer = byteBuffer.asDoubleBuffer();
        for (int ii=0; ii<rows; ii++)
        {
            doubleBuffer.put(real[ii]);
        }
        // This runs after all real rows, so the imaginary values follow the whole real block
        // instead of being interleaved with it.
        for (int ii=0; ii<rows; ii++)
        {
            doubleBuffer.put(imag[ii]);
        }
    }

    /**
     * Constructs a real 1x1 matrix holding the given value.
     */
    public GaussMatrix(double real)
    {
        matrixInfo = new GaussMatrixInfo(1, 1, false);
        gaussNativeBytes = new byte[8];
        byteBuffer =
                ByteBuffer.wrap(gaussNativeBytes);
        byteBuffer.order(byteOrder);
        doubleBuffer = byteBuffer.asDoubleBuffer();
        doubleBuffer.put(real);

    }
    /**
     * Constructs a complex 1x1 matrix holding the given value.
     */
    public GaussMatrix(double real, double imag)
    {
        matrixInfo = new GaussMatrixInfo(1, 1, true);
        gaussNativeBytes = new byte[16];
        byteBuffer =
                ByteBuffer.wrap(gaussNativeBytes);
        byteBuffer.order(byteOrder);
        doubleBuffer = byteBuffer.asDoubleBuffer();
        // For a 1x1 matrix, the real-then-imaginary block layout is just these two doubles in
        // order.
        doubleBuffer.put(real);
        doubleBuffer.put(imag);

    }
      
    public GaussMatrix(GaussMatrixInfo info)
    {
        // This goes through the int constructor, so an info with exactly one zero dimension is
        // rejected there.
        this(info.getRows(), info.getCols(), info.isComplex());
    }
    /**
     * Constructs an all zero matrix with the number of rows and columns
     * as specified. Either both or neither of rows and cols must be zero.
     * If iscmplx is true, creates a complex matrix, otherwise a real matrix.
     */
    public GaussMatrix(int rows, int cols, boolean iscmplx)
    {
        // A 0xN or Nx0 shape is refused. 0x0 is the only empty matrix, and it gets a zero-length
        // array.
        if ((rows != 0 && cols != 0) ||
            (rows == 0 && cols == 0))
        {
             matrixInfo = new GaussMatrixInfo(rows, cols, iscmplx);
             int size = rows*cols;
             if (iscmplx)
             {
                 // A complex matrix doubles the element count to hold the imaginary block.
                 size *= 2;
             }
             gaussNativeBytes = new byte[size*8];
             byteBuffer=
                     ByteBuffer.wrap(gaussNativeBytes);
             byteBuffer.order(byteOrder);
             doubleBuffer = byteBuffer.asDoubleBuffer();
             for (int ii=0; ii<size; ii++)
             {
                doubleBuffer.put(0.0000);
             }
        }
        else
        {
            throw new IllegalArgumentException(
                    "If either rows or cols are 0, both must be zero.");
        }

    }

    /**
     * Copy a matrix.
     * @param gm the matrix to copy
     */
    public GaussMatrix(GaussMatrix gm)
    {
        GaussMatrixInfo info = gm.getMatrixInfo();
        matrixInfo = new GaussMatrixInfo(info.getRows(), info.getCols(), 
                                       info.isComplex());
        // The copy gets its own info object and its own byte array, so later writes to either
        // matrix do not show in the other.
        this.gaussNativeBytes = new byte[gm.gaussNativeBytes.length];
        byteBuffer=
                ByteBuffer.wrap(gaussNativeBytes);
        byteBuffer.order(byteOrder);
        doubleBuffer = byteBuffer.asDoubleBuffer();
        System.arraycopy(gm.gaussNativeBytes, 0, gaussNativeBytes, 0, 
                         gm.gaussNativeBytes.length);
    }
    
    /**
     * Constructs an empty matrix with no info and no data.
     */
    GaussMatrix()
    {
        
    }
    
    /**
     * Constructs a matrix using the given dimensions and byte/byteBuffer.
     * Assume it is a REAL matrix
     *  @param rows
     *  @param cols
     *  @param nativebytes the native byte array to initialize the matrix
     *         with.
     */
    private GaussMatrix(int rows, int cols, byte [] nativebytes)
    {
        // For a real matrix, nativebytes must hold exactly rows*cols*8 bytes.
        this(rows, cols, nativebytes, false);
    }
    
    /**
     * Constructs a matrix using the given dimensions and byte/byteBuffer.
     *  @param rows
     *  @param cols
     *  @param nativebytes the native byte array to initialize the matrix
     *         with.
     *  @param iscmplx true if a complex matrix, false otherwise.
     */
    private GaussMatrix(int rows, int cols, byte [] nativebytes, boolean iscmplx)
    {
        if (rows < 0)
        {
            throw new IllegalArgumentException(
                "Number of Rows, "+rows+" is negative");
        }
        if (cols < 0)
        {        
            throw new IllegalArgumentException(
                "Number of Columns, "+cols+" is negative");
        }
        if (nativebytes == null)
        {
            throw new NullPointerException(
                  "nativebytes array");
        }

        // The byte count must match exactly, with no slack. A complex 2x3 needs 96 bytes and a
        // real 2x3 needs 48.
        long byteCount = nativebytes.length;
        if (iscmplx)
        {

            if (byteCount != 16*rows*cols)
            {
                throw new IllegalArgumentException(
                      "Incorrect number of bytes for complex "+
                      rows + "x" +  cols +
                     " matrix.  Only " + byteCount + " supplied.");
            }
        }
        else
        {
            if (byteCount != 8*rows*cols)
            {
                throw new IllegalArgumentException( 
                       "Incorrect number of bytes for "+
                        rows + "x" +  cols +
                       " matrix.  Only " + byteCount + " supplied.");
            }
        }

        matrixInfo = new GaussMatrixInfo(rows, cols, iscmplx);
        // nativebytes becomes the storage itself. The caller's array and this matrix see each
        // other's writes.
        this.gaussNativeBytes = nativebytes;
        byteBuffer = ByteBuffer.wrap(gaussNativeBytes);
        byteBuffer.order(byteOrder);
        doubleBuffer = byteBuffer.asDoubleBuffer();

    }

    /**
     * Sets the matrix real component at the given position.
     * @param rindx the row index, 0 based.
     * @param cindx the column index, 0 based.
     * @param real the real component for the given position.
     */
    public void setReal(int rindx, int cindx, double real)
    {
        // The real part of [r,c] is double index r*cols+c. For example, [1,2] of a 2x3 matrix is
        // index 5.
        int cols = matrixInfo.getCols();
        if (rindx < matrixInfo.getRows() &&
            cindx < cols)
        {
             doubleBuffer.position(rindx*cols+cindx);
             doubleBuffer.put(real);
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException(
              "["+rindx+","+cindx+"] exceeds max index for " +
                 matrixInfo.getRows() + "x" + cols +
                 " matrix.");
        }

    }

    /**
     * Sets the matrix imaginary component at the given position.
     * @param rindx the row index, 0 based.
     * @param cindx the column index, 0 based.
     * @param imag the imaginary component for the given position.
     */
    public void setImag(int rindx, int cindx, double imag)
    {
        int rows = matrixInfo.getRows();
        int cols = matrixInfo.getCols();
        if (rindx < rows &&
            cindx < cols)
        {
            // Writing an imaginary part into a real matrix throws rather than converting the
            // matrix.
            if (isComplex())
            {
                // The imaginary part sits after the rows*cols real values. For [1,2] of a 2x3
                // complex matrix that is index 6+5 = 11.
                doubleBuffer.position(rows*cols+rindx*cols+cindx);
                doubleBuffer.put(imag);
            }
            else
            {
                throw new IllegalStateException(
                    "Matrix is not complex.");
            }
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException(
              "["+rindx+","+cindx+"] exceeds max index for " +
                 rows + "x" + cols +
                 " matrix.");
        }

    }
    /**
     * Sets the matrix string component at the given position.
     * @param rindx the row index, 0 based.
     * @param cindx the column index, 0 based.
     * @param str the String to be used at the given position.
     */
    public void setString(int rindx, int cindx, String str)
    {
        int rows = matrixInfo.getRows();
        int cols = matrixInfo.getCols();
        if (rindx < rows &&
            cindx < cols)
        {
            // setup the new byte array for the ByteBuffer
            byte[] val_bytes = str.getBytes(); // truncate to 8
            byte[] bytes = new byte[8];        // pad out to 8
            // Text is encoded with the platform default charset and cut to 8 bytes, so each string
            // must fit one element slot.
            int val_len = val_bytes.length;
            if (val_len > 8)
            {
                val_len = 8;
            }
            System.arraycopy(val_bytes, 0, bytes, 0, val_len);
            // Zero padding marks the end of the text, and getString stops at the first zero byte.
            // "abc" is stored as 3 text bytes followed by 5 zeros.
            if (val_len < 8)
            {
                System.arraycopy(zeroBytes, 0, bytes, val_len, 8-val_len);
            }
            // The byte offset is 8 per element, the same slot a real value uses. A string
            // therefore overwrites the real part at that position.
            byteBuffer.position(8*(rindx*cols+cindx));
            byteBuffer.put(bytes, 0, 8);
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException(
              "["+rindx+","+cindx+"] exceeds max index for " +
                 rows + "x" + cols +
                 " matrix.");
        }

    }
    
    /**
     * Returns true if this matrix is complex.
     * @return true if complex */
    public boolean isComplex()
    {
        return matrixInfo.isComplex();
    }
    
    /**
     * Returns the number of rows in this matrix.
     * @return the number of rows
     */
    public int getRows()
    {
        return matrixInfo.getRows();
    }
    
    /**
     * Returns the number of columns in this matrix.
     * @return the number of columns
     */
    public int getCols()
    {
        return matrixInfo.getCols();
    }
    
    /**
     * Returns matrix info about this matrix.
     */
    public GaussMatrixInfo getMatrixInfo()
    {
        return matrixInfo;
    }
    
    /**
     * Returns the real component at the given position.
     * @param rindx the row index, 0 based.
     * @param cindx the column index, 0 based.
     * @return the real component for the given position.
     */
    public double getReal(int rindx, int cindx)
    {
        int cols = matrixInfo.getCols();
        if (rindx < matrixInfo.getRows() &&
            cindx < cols)
        {
            return doubleBuffer.get(rindx*matrixInfo.getCols()+cindx);
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException(
              "["+rindx+","+cindx+"] exceeds max index for " +
                 matrixInfo.getRows() + "x" + cols +
                 " matrix.");
        }

    }
    /**
     * Get all the real parts of the matrix.
     */
    public double[][] getReals()
    {
        int rows = matrixInfo.getRows();
        int cols = matrixInfo.getCols();
        double[][] real = new double[getRows()][getCols()];
        for (int ii=0; ii<rows; ii++)
        {
            for (int jj=0; jj<cols; jj++)
            {
                real[ii][jj] = getReal(ii,jj);
            }
        }
        return real;
    }
    
    /**
     * Get all of the imaginary parts of the matrix; all zero if the
     * matrix is not complex.
     */
    public double[][] getImags()
    {
        int rows = matrixInfo.getRows();
        int cols = matrixInfo.getCols();
        double[][] imag = new double[getRows()][getCols()];

        for (int ii=0; ii<rows; ii++)
        {
            for (int jj=0; jj<cols; jj++)
            {
               imag[ii][jj] = getImag(ii,jj);
            }
        }
        return imag;
    }
    
    /**
     * Returns the imaginary component at the given position.
     * @param rindx the row index, 0 based.
     * @param cindx the column index, 0 based.
     * @return the imaginary component for the given position.
     */
    public double getImag(int rindx, int cindx)
    {
        int rows = matrixInfo.getRows();
        int cols = matrixInfo.getCols();
        if (rindx < rows &&
            cindx < cols)
        {
            // A real matrix reports 0 instead of throwing, and getImags relies on this for its
            // all-zero result. setImag throws in the same case.
            if (isComplex())
            {
                return doubleBuffer.get(rows*cols+rindx*cols+cindx);
            }
           else
            {
               return 0;
            }
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException(
              "["+rindx+","+cindx+"] exceeds max index for " +
                 rows + "x" + cols +
                 " matrix.");
        }

    }
    /**
     * Returns the string component at the given position.
     * @param rindx the row index, 0 based.
     * @param cindx the column index, 0 based.
     * @return the string component for the given position.
     */
    public String getString(int rindx, int cindx)
    {
        String val = null;
        int rows = matrixInfo.getRows();
        int cols = matrixInfo.getCols();
        if (rindx < rows &&
            cindx < cols)
        {
            byte[] str_bytes = new byte[8];
            byteBuffer.position(8*(rindx*cols+cindx));
            byteBuffer.get(str_bytes,  0, 8);
            
            // Find out how many of the 8 bytes are actually text
            // If all 8 are text, there will be no zero bytes.
            int len = 0;
            // An 8-byte string has no terminator, so the array length is what bounds the scan.
            while (len < str_bytes.length)
            {
                if (str_bytes[len] == 0)
                {
                    break;
                }
                len++;
            }
            
            // Copy the len number of chars into a new byte array
            // and convert to a string. len will be the 0 at the end of
            // this substring.
            byte[] txt = new byte[len];
            System.arraycopy(str_bytes, 0 , txt, 0, len);
            // This decodes with the platform default charset, the same one setString used to
            // encode.
            val = new String(txt);
        }
        else
        {
            throw new ArrayIndexOutOfBoundsException(
              "["+rindx+","+cindx+"] exceeds max index for " +
                 rows + "x" + cols +
                 " matrix.");
        }
        return val;
    }
    /**
     * Returns the complete string matrix. 
     * @return String [][] containing all the strings in this matrix. 
     */
    public String [][] getStrings()
    {
        int rows = matrixInfo.getRows();
        int cols = matrixInfo.getCols();
        String [][] strings = new String[getRows()][getCols()];
        for (int ii=0; ii<rows; ii++)
        {
            for (int jj=0; jj<cols; jj++)
            {
                strings[ii][jj] = getString(ii,jj);
            }
        }
        return strings;
    }
    /**
     * Return this string matrix as a String.
     * @return the strings of the matrix, one line per row
     */
    public String asString()
    {
        // The output starts with a line break before the first row.
        String str = Gauss.nl;
        int rows = matrixInfo.getRows();
        int cols = matrixInfo.getCols();
        for (int ii=0; ii<rows; ii++)
        {
            for (int jj=0; jj<cols; jj++)
            {
                // Every element is followed by a space, including the last one in a row.
                str += getString(ii,jj) + " ";
            }
            str+=Gauss.nl;
        }
        return str;
    }

    /**
     * Return this matrix as a String.
     * @return the values of the matrix, one line per row
     */
    public String toString()
    {
        String str = Gauss.nl;
        int rows = matrixInfo.getRows();
        int cols = matrixInfo.getCols();
        if (!isComplex())
        {
            for (int ii=0; ii<rows; ii++)
            {
                for (int jj=0; jj<cols; jj++)
                {
                    str += getReal(ii,jj) + " ";
                }
                str+=Gauss.nl;
            }
        }
        else
        {
            for (int ii=0; ii<rows; ii++)
            {
                for (int jj=0; jj<cols; jj++)
                {
                    double imag = getImag(ii,jj);
                    // A negative imaginary part prints its own minus sign, giving e.g. 1.0-2.0i. A
                    // non-negative one gets an explicit '+', e.g. 1.0+2.0i.
                    if (imag>=0)
                    {
                        str += getReal(ii,jj) + "+" + imag + "i ";
                    }
                    else
                    {
                        str += getReal(ii,jj) + "" + imag + "i ";
                    }
                }
                str+=Gauss.nl;
            }
        }
        return str;
    }
    /**
     * Get the bytes containing the doubles for this matrix. The array is
     * returned directly, not copied.
     * @return the native bytes of this matrix.
     */
    private byte[] getGaussNativeBytes()
    {
        // Callers get the live array, so any change to it changes the matrix.
        return gaussNativeBytes;
    }

}
