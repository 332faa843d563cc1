/*
 * Turns each value into a lowercase mail address and returns the list in f.result as an ArrayList.
 */
package com.renrorel.function;

import java.util.ArrayList;

/**
  * Mail address functions
*/

public class nho_functions {

  public nho_functions() {
  }
  
  public int nho_mail(rscFunction f) throws Exception {

    ArrayList addresses = new ArrayList();

    for (int cnt=0; cnt<f.values.size(); cnt++) {
      String address = ((String)f.values.get(cnt)).replace(' ','.');
      if (address.indexOf("@") < 0) {
        address += "@mail.example";
      }
      address = address.toLowerCase();

      // Clean smtp from address
      if (address.startsWith("smtp:")) {
        address = address.substring(5);
      }

      addresses.add(address);
    }

    f.result = addresses;
    return rscFunction.RET_ARRAYLIST;
  }

}
