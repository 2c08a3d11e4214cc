/*
 * Holds one volume curve with its limits and name; the constructor spreads the points evenly from
 * 0 to MainActivity.maxPossibleVolume, raising 0 to 1.
 */
package com.lanbezo.apps.clevervolumefree;

public class Profile {


    public int[] volumes;
    public int constant;
    public int minVolume;
    public int maxVolume;
    int numPoints = 4;
    String name = "Profile " + (MainActivity.profiles.size() + 1);

    public Profile(int numPoints){
        this.numPoints = numPoints;
        volumes = new int[numPoints];
        for (int i = 0; i<numPoints; i++){
            // E.g. 4 points with maximum 15 give 1, 5, 10, 15.
            volumes[i] = (int)((i/((float)numPoints-1))*MainActivity.maxPossibleVolume);
            if (volumes[i] == 0) volumes[i] = 1;
        }

        constant = 35000;
        minVolume  = 1;
        maxVolume = MainActivity.maxPossibleVolume;
    }

}
