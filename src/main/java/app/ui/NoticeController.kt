package app.ui

typealias NoticeController = app.qualedor.NoticeController
