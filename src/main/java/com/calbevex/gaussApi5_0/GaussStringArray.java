package com.calbevex.gaussApi5_0;

/**
 * A rectangular array of strings, the engine's string array type.
 */
public class GaussStringArray 
{
    /** The strings, indexed as strings[row][column]. */
    private String [][] strings = new String[0][];

    /**
     * Constructs a string array using the given strings.
     * @param data A rectangular array containing the strings,
     *  indexed as data[row][column]. All rows must have the same length.
     */
    public GaussStringArray(String [][] data)
    {
        int rows = data.length;
        int cols = (rows == 0) ? 0 : data[0].length;
        strings = new String[rows][];
        for (int ii=0; ii<rows; ii++)
        {
            if (data[ii].length != cols)
            {
                throw new IllegalArgumentException(
                   "All rows must have the same length.  Row:"+ii+
                   " has length " + data[ii].length);
            }
            // Each row is copied, so later changes to data do not show here.
            strings[ii] = (String[]) data[ii].clone();
        }
    }

    /**
     * Constructs an empty string array with no data.
     */
    GaussStringArray()
    {

    }

    /**
     * Returns the complete string array.
     * @return a copy of the strings, indexed as [row][column].
     */
    public String [][] getStrings()
    {
        String [][] copy = new String[strings.length][];
        for (int ii=0; ii<strings.length; ii++)
        {
            copy[ii] = (String[]) strings[ii].clone();
        }
        return copy;
    }
}
