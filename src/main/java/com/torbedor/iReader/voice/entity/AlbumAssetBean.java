package com.torbedor.iReader.voice.entity;

/** One asset (a chapter's file) of an album download. */
public class AlbumAssetBean {
}
