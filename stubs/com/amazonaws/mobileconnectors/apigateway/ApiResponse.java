/*
 * Stand-in for the AWS API Gateway client's ApiResponse (com.amazonaws:aws-android-sdk-apigateway-core),
 * which no registry reachable here serves. The app names it only as a type in its generated
 * client interface, which nothing builds or calls.
 */
package com.amazonaws.mobileconnectors.apigateway;

public class ApiResponse {
}
