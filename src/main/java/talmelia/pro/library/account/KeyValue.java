/*
 * Pairs one key string with one value string, both public and mutable.
 */
package talmelia.pro.library.account;

public class KeyValue {

   public String key = "";
   public String value = "";

   public KeyValue(String key, String value){
      this.key = key;
      this.value = value;
   }
}
