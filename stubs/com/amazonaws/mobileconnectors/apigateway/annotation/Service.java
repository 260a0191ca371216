/*
 * Stand-in for the AWS API Gateway client's @Service (com.amazonaws:aws-android-sdk-apigateway-core),
 * which no registry reachable here serves. Marks the app's generated client interface.
 */
package com.amazonaws.mobileconnectors.apigateway.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {
    String endpoint();
}
