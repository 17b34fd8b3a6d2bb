/*
 * Stand-in for XAOP's permission aspect (com.xuexiang.xaop), which no registry reachable here
 * serves; AspectJ weaves it at build time around methods that carry @Permission in an Activity.
 * It expands the permission groups used (CAMERA, STORAGE) to their permissions, asks the activity
 * for those not yet granted, and runs the method only when all are granted. Written from this
 * app's use, not from the library.
 */
package com.xuexiang.xaop.aspect;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.xuexiang.xaop.annotation.Permission;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

import java.util.ArrayList;
import java.util.List;

@Aspect
public class PermissionAspect {
    public static final int DEF_PERMISSION_REQUEST_CODE = 5253;

    @Around("execution(@com.xuexiang.xaop.annotation.Permission * *(..)) && @annotation(permission)")
    public Object aroundPermission(ProceedingJoinPoint joinPoint, Permission permission) throws Throwable {
        Activity activity = (Activity) joinPoint.getThis();
        List<String> denied = new ArrayList<>();
        for (String name : permission.value()) {
            for (String p : expand(name)) {
                if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(p);
                }
            }
        }
        if (denied.isEmpty()) {
            return joinPoint.proceed();
        }
        ActivityCompat.requestPermissions(activity, denied.toArray(new String[0]), DEF_PERMISSION_REQUEST_CODE);
        return null;
    }

    private static String[] expand(String name) {
        switch (name) {
            case Manifest.permission_group.CAMERA:
                return new String[]{Manifest.permission.CAMERA};
            case Manifest.permission_group.STORAGE:
                return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            default:
                return new String[]{name};
        }
    }
}
