/*
 * Models the screensaver list response: a code, plus data holding screen entries (each a string of
 * file addresses) and visit records with four text fields. Only getters exist, and the field names
 * match the JSON keys the tests serve, so renaming a field changes what is read.
 */
package com.telnorio.doctor.bean;

import java.util.List;

/**
 * 屏保列表
 */
public class ScreenBean {

    private int code;
    private DataBean data;

    public int getCode() {
        return code;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private List<ScreenListBean> screenList;
        private List<VisitRecordListBean> visitRecordList;

        public List<ScreenListBean> getScreenList() {
            return screenList;
        }

        public List<VisitRecordListBean> getVisitRecordList() {
            return visitRecordList;
        }

        public static class ScreenListBean {
            // 以逗号分隔的文件地址
            private String screenDocument;

            public String getScreenDocument() {
                return screenDocument;
            }
        }

        /**
         * One visitor record; age is kept as text even where the response gives it as a number.
         */
        public static class VisitRecordListBean {
            private String createTime;
            private String uname;
            private String age;
            private String telphone;

            public String getCreateTime() {
                return createTime;
            }

            public String getUname() {
                return uname;
            }

            public String getAge() {
                return age;
            }

            public String getTelphone() {
                return telphone;
            }
        }
    }
}
