package eo.view.batterymeter.util
