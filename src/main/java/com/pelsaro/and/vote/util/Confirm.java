/*
 * Shows a two-button confirmation dialog and hands each click to a subclass callback. A caller
 * extends this class with yes() and no(), then calls go(). The positive button runs yes() and the
 * negative button runs no().
 */
package com.pelsaro.and.vote.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 确认弹窗
 */
public abstract class Confirm {
    public abstract void yes();
    public abstract void no();
    public void go(Context ctx,String... strs){
        String msg="确定么？";String yesTips="确定";String noTips="取消";
        // The optional texts are read in order as the message, then the positive label, then the
        // negative label. With no arguments all three defaults stay, and any strings past the
        // third are ignored.
        if (strs.length>0)msg=strs[0];
        if (strs.length>1)yesTips=strs[1];
        if (strs.length>2)noTips=strs[2];
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(msg);
        builder.setPositiveButton(yesTips, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                yes();
            }
        });

        builder.setNegativeButton(noTips,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                no();
            }
        });

        builder.show();
    }

}
