package com.kc.heartlogic.PanTompkins.filtfilt;

import java.lang.reflect.Array;

/**
 * This class contains methods to do matrix operations
 * (multiplication and inverse).
 */
public class Mat {

    /**
     * This method multiplies two matrices.
     *
     * @param m1 Matrix 1.
     * @param m2 Matrix 2.
     * @return Multiplication of matrices.
     */
    public static double[][] multi(double[][] m1, double[][] m2) {
        // Needs m1 to have as many columns as m2 has rows. The result is m1.length by
        // m2[0].length, and an empty m2 throws.
        int x = m1.length;
        int z = m2[0].length;
        double[][] m3 = new double[x][z];
        for (int i = 0; i < x; i++) {
            for (int j = 0; j < z; j++) {
                m3[i][j] = 0;
                for (int k = 0; k < m2.length; k++) {
                    m3[i][j] += m1[i][k] * m2[k][j];
                }
            }
        }
        return m3;

    }

    /**
     * This method computes an inverse of a matrix.
     *
     * @param m Matrix which its inverse should be computed.
     * @return Invers of the matrix.
     */
    public static double[][] inv(double[][] m) {
        double temp;
        int n = m.length;

        // Gauss-Jordan on the augmented matrix [m | I]. Once the left n columns become the
        // identity, the right n columns hold the inverse.
        double[][] e = new double[n][2 * n];
        double[][] I = new double[n][n];

        //copying given matrix to first half of the matrix e
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++)
                e[i][j] = m[i][j];


        //copying Identity matrix to second half of the matrix e
        for (int i = 0; i < n; i++)
            for (int j = n; j < 2 * n; j++) {
                if (j - i == n)
                    e[i][j] = 1;
                else
                    e[i][j] = 0;
            }

        // Pivots are used in place with no row exchange, so each e[k][k] must be nonzero when it
        // is reached.
        for (int k = 0; k < n; k++) {
            if (e[k][k] != 1) {
                temp = e[k][k];
                e[k][k] = 1;
                for (int l = k; l < 2 * n; l++)
                    e[k][l] /= temp;
            }
            for (int l = 0; l < n; l++) {
                if (l != k) {
                    // The factor is read before the row update because e[l][k] itself is
                    // overwritten.
                    temp = e[l][k];
                    for (int m1 = 0; m1 < 2 * n; m1++)
                        e[l][m1] -= e[k][m1] * temp;
                }
            }
        }

        //creating inverse matrix
        for (int i = 0; i < n; i++)
            for (int j = n; j < 2 * n; j++)
                I[i][j - n] = e[i][j];


        return I;

    }

}
