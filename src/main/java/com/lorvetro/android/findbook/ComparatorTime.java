/*
 * Orders NetBookInfo objects by test time parsed as double, smallest first, breaking ties by net
 * name; a non-numeric time makes compare throw.
 */
package com.lorvetro.android.findbook;

import java.util.Comparator;

/*
 * 根据时间排列的comparator
 */

public class ComparatorTime implements Comparator {
    public int compare(Object o1, Object o2) {
    	NetBookInfo p1 = (NetBookInfo) o1;
    	NetBookInfo p2 = (NetBookInfo) o2;
        
        int flag = Double.valueOf(p1.getTestTime()).compareTo(
        		Double.valueOf(p2.getTestTime()));
        if (flag == 0) {
            return p1.getNetName().compareTo(p2.getNetName());
        } else {
            return flag;
        }
    }
}
