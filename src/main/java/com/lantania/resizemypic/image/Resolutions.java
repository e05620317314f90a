/*
 * Builds a list of target sizes that keep an image's aspect ratio. Landscape images take their
 * widths from the horizontal table, and others from the vertical table. Each height is scaled from
 * the width using integer division.
 */
package com.lantania.resizemypic.image;

import java.util.ArrayList;
import java.util.List;

public class Resolutions
{
  private List<Dimension> list = new ArrayList<Dimension>();

  private static final int[] horizontalRes = new int[] { 320, 640, 800, 1024, 1280, 1600 };
  private static final int[] verticalRes = new int[] { 240, 480, 600, 768, 1024, 1200 };

  public Resolutions(int width, int height)
  {
    // Non-positive sizes leave the list empty, which also keeps the division below from seeing
    // zero.
    if ((width < 1) || (height < 1)) {
      return;
    }

    int[] res = null;

    // Square images fall to the vertical table.
    if (width > height)
      res = horizontalRes;
    else {
      res = verticalRes;
    }

    // For example, a 4000x3000 image gives 320x240 (320*3000/4000) and 640x480. A 3000x4000 image
    // gives 240x320.
    for (int current : res)
      this.list.add(new Dimension(current, current * height / width));
  }

  public List<Dimension> getResolutions()
  {
    return this.list;
  }

  public String[] getStringArray() {
    // The array has one more slot than the list, and that trailing slot stays null.
    String[] array = new String[this.list.size() + 1];

    for (int i = 0; i < this.list.size(); i++) {
      array[i] = this.list.get(i).toString();
    }

    return array;
  }

  public static class Dimension
  {
    public int width;
    public int height;

    public Dimension(int width, int height)
    {
      this.width = width;
      this.height = height;
    }

    @Override
    public String toString() {
      return String.valueOf(this.width) + "x" + this.height;
    }
  }
}
