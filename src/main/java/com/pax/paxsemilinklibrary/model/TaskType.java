/*
 * String constants naming transaction task types, grouped in an annotation type.
 */
package com.pax.paxsemilinklibrary.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * SOURCE retention drops the annotation from class files, so only the inlined constant strings
 * survive compilation.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface TaskType {
    String SALE = "sale";
    String REFUND = "refund";
    String PREAUTH = "preAuth";
    String REQUIRE_DATA = "requireData";
    String PREAUTH_COMPLETE = "preAuthComplete";
    String PREAUTH_CANCEL = "preAuthCancel";
    String CHECK_BALANCE = "checkBalance";
    String M1_READ = "mifareRead";
    String M1_WRITE = "mifareWrite";
    String CANCEL = "cancel";
}
