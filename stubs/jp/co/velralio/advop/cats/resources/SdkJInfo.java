/*
 * Stand-in for the device's CATS library (resources): the installed SDK/J applications (productId 0
 * is an empty slot). Not the device's code.
 */
package jp.co.velralio.advop.cats.resources;

import java.io.Serializable;
import java.util.List;

public class SdkJInfo implements Serializable {
    private List<Sdkj> array;

    public List<Sdkj> getArray() {
        return array;
    }

    public static class Sdkj implements Serializable {
        private Long productId = 0L;

        public Long getProductId() {
            return productId;
        }

        @Override
        public String toString() {
            return "productId=" + productId;
        }
    }
}
