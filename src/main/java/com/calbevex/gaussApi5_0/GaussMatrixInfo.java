package com.calbevex.gaussApi5_0;

/**
 * GaussMatrixInfo does not contain the Matrix. 
 * The matrix is of course, in GaussMatrix. This class only holds
 * the dimensions and whether the matrix is complex.
 */
public class GaussMatrixInfo 
{
    private int rows = 0;
    private int cols = 0;
    private boolean isComplexFlag = false;
    
    public GaussMatrixInfo(double value[][])
    {
        rows = value.length;
        // An empty outer array fails here with ArrayIndexOutOfBoundsException.
        cols = value[0].length;

        // all rows must have the same length.
        for (int ii=0; ii < rows; ii++)
        {
            if (value[ii].length != cols)
            {
                throw new IllegalArgumentException(
                   "All rows must have the same length.");
            }
        }
        // Rows of length zero collapse to a 0x0 shape.
        if (cols == 0)
        {
            rows = 0;
        }
        isComplexFlag = false;
    }
    
    public GaussMatrixInfo(int rows, int cols, boolean isComplex)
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
        this.rows = rows;
        this.cols = cols;
        if (isComplex)
        {
            // The long cast keeps rows*cols from overflowing int. A complex matrix allows at most
            // 2^31/16-1 = 134217727 elements, so at 16 bytes each the total stays within
            // Integer.MAX_VALUE.
            if ((long)this.rows* this.cols > ((long)Integer.MAX_VALUE+1)/16-1)
            {
                throw new IllegalArgumentException(
                    "Matrix size exceeds 2147483647 bytes");
            }
        }
        else
        {
            // A real matrix allows at most 2^31/8-1 = 268435455 elements, which is 2147483640
            // bytes.
            if ((long)this.rows * this.cols > ((long)Integer.MAX_VALUE+1)/8-1)
            {
                throw new IllegalArgumentException(
                    "Matrix size exceeds 2147483647 bytes");
            }
        }
        isComplexFlag = isComplex;
    }
    
    /**
     * This constructor is used to construct a GaussMatrixInfo with
     * no rows and columns. It should only be used internally,
     * by the system.
     */
    GaussMatrixInfo()
    {
    }
    
    public boolean isComplex()
    {
        return isComplexFlag;
    }
    
    public int getRows()
    {
        return rows;
    }
    
    public int getCols()
    {
        return cols;
    }
    
    public String toString()
    {
        return "GaussMatrixInfo Rows:"+ this.getRows() +
                " Cols:"+this.getCols()+" isComplex:"+this.isComplex();
    }

}
