package com.ralnemex.apps.screenshotservice;

class ScreenshotServiceBinder extends ScreenshotServiceStub {

    final ScreenshotService service;

    ScreenshotServiceBinder (ScreenshotService requestedService) {
        super();
        service = requestedService;
    }

    @Override
    public byte[] getScreenshotPng() {
        return service.getScreenshotPng();
    }

    @Override
    public byte[] getScreenshotJpeg(int quality) {
        return service.getScreenshotJpeg(quality);
    }

}
