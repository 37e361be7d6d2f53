package com.calralor.model;

import java.util.List;

/**
 * The JSON value of door-setting metas, read with Gson (field names are the JSON keys). The
 * "door_custom_images" meta holds a DoorSetting listing the custom door images on offer.
 */
public class DoorSettingMeta {

    public static class DoorSetting {

        private List<DoorImageDetails> doorImageDetails;

        public List<DoorImageDetails> getDoorImageDetails() {
            return doorImageDetails;
        }
    }

    /**
     * A custom door image: id names its files under images/door_variant/&lt;id&gt;/. order sorts the
     * picker list (the selected image is moved first by setting -1); index is its rank.
     */
    public static class DoorImageDetails {

        private long id;
        private int order;
        private int index;

        public long getId() {
            return id;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public int getIndex() {
            return index;
        }
    }
}
