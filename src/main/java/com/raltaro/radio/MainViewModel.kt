package com.raltaro.radio
