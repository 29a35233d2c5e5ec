package com.evbevik.digital_signature_apk.kotlin.ui.fragments

class DigitalCertificatesFragment : EFirmaFragment()
